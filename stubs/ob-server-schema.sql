-- Stand-in for the OB server's views and tables that the library's SQL reads: plain H2 tables,
-- in the default schema oceanbase, with the columns that SQL uses. Rows are put in by the caller.
-- The tables whose names start with __stub_ belong to the stand-in itself.

CREATE ALIAS usec_to_time FOR 'com.veldevel.backup.stubs.ObServerStub.usecToTime';
CREATE ALIAS time_to_usec FOR 'com.veldevel.backup.stubs.ObServerStub.timeToUsec';
CREATE ALIAS scn_to_timestamp FOR 'com.veldevel.backup.stubs.ObServerStub.scnToTimestamp';

-- the stand-in's own tables
CREATE TABLE __stub_command (id BIGINT AUTO_INCREMENT PRIMARY KEY, sql_text VARCHAR(4000), bound_values VARCHAR(4000));
CREATE TABLE __stub_variable (variable_name VARCHAR(128), value VARCHAR(1024));
CREATE TABLE __stub_restore_preview (backup_type VARCHAR(64), backup_id VARCHAR(64), copy_id VARCHAR(64), backup_dest VARCHAR(1024));

-- tenants and parameters
CREATE TABLE dba_ob_tenants (tenant_id BIGINT, tenant_name VARCHAR(128));
CREATE TABLE __all_tenant (tenant_id BIGINT, tenant_name VARCHAR(128));
CREATE TABLE GV$OB_PARAMETERS (zone VARCHAR(128) DEFAULT 'zone1', svr_ip VARCHAR(64) DEFAULT '127.0.0.1', svr_port INT DEFAULT 2882,
    tenant_id BIGINT, scope VARCHAR(32), name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE __all_virtual_sys_variable (tenant_id BIGINT, name VARCHAR(128), value VARCHAR(1024),
    gmt_create TIMESTAMP(6), gmt_modified TIMESTAMP(6));

-- 3.x log archive, data backup, backup sets and pieces
CREATE TABLE CDB_OB_BACKUP_ARCHIVELOG_SUMMARY (incarnation BIGINT, log_archive_round BIGINT, tenant_id BIGINT,
    min_first_time VARCHAR(32), max_next_time VARCHAR(32), status VARCHAR(64), backup_round_path VARCHAR(1024));
CREATE TABLE __all_virtual_backup_task (incarnation BIGINT, tenant_id BIGINT, backup_set_id BIGINT, backup_type VARCHAR(8),
    backup_dest VARCHAR(1024), backup_data_version BIGINT, backup_level VARCHAR(32), snapshot_version BIGINT,
    start_time TIMESTAMP(6), end_time TIMESTAMP(6), status VARCHAR(64), result INT, output_bytes BIGINT,
    partition_count BIGINT, finish_partition_count BIGINT);
CREATE TABLE __all_backup_task_history AS SELECT * FROM __all_virtual_backup_task WITH NO DATA;
CREATE TABLE __all_backup_set_files (tenant_id BIGINT, incarnation BIGINT, backup_set_id BIGINT, copy_id BIGINT DEFAULT 0,
    backup_type VARCHAR(8), prev_full_backup_set_id BIGINT, prev_inc_backup_set_id BIGINT, start_time BIGINT, end_time BIGINT,
    status VARCHAR(64), file_status VARCHAR(64), start_replay_log_ts BIGINT, backup_schema_version BIGINT,
    output_bytes BIGINT, backup_dest VARCHAR(1024), gmt_modified TIMESTAMP(6));
CREATE TABLE CDB_OB_BACKUP_PIECE_FILES (tenant_id BIGINT, round_id BIGINT, backup_piece_id BIGINT, copy_id BIGINT,
    create_date VARCHAR(32), start_ts TIMESTAMP(6), checkpoint_ts TIMESTAMP(6), max_ts TIMESTAMP(6), start_piece_id BIGINT,
    status VARCHAR(64), file_status VARCHAR(64));
CREATE TABLE __all_backup_piece_files (tenant_id BIGINT, backup_piece_id BIGINT, copy_id BIGINT, start_ts BIGINT, max_ts BIGINT);

-- 3.x restore
CREATE TABLE __all_restore_progress (job_id BIGINT, external_job_id BIGINT, tenant_id BIGINT, tenant_name VARCHAR(128),
    status VARCHAR(64), start_time TIMESTAMP(6), completion_time TIMESTAMP(6), restore_start_timestamp TIMESTAMP(6),
    restore_finish_timestamp TIMESTAMP(6), restore_current_timestamp TIMESTAMP(6), info VARCHAR(1024),
    partition_count BIGINT, finish_partition_count BIGINT, white_list VARCHAR(1024), backup_cluster_name VARCHAR(128),
    backup_cluster_id BIGINT, backup_tenant_name VARCHAR(128), backup_tenant_id BIGINT);
CREATE TABLE __all_restore_history (job_id BIGINT, external_job_id BIGINT, tenant_id BIGINT, tenant_name VARCHAR(128),
    status VARCHAR(64), start_time TIMESTAMP(6), completion_time TIMESTAMP(6), restore_start_timestamp TIMESTAMP(6),
    restore_finish_timestamp TIMESTAMP(6), restore_current_timestamp TIMESTAMP(6), restore_option VARCHAR(1024), info VARCHAR(1024),
    partition_count BIGINT, finish_partition_count BIGINT, white_list VARCHAR(1024), backup_dest VARCHAR(1024),
    backup_cluster_name VARCHAR(128), backup_cluster_id BIGINT, backup_tenant_name VARCHAR(128), backup_tenant_id BIGINT);
CREATE TABLE __all_restore_info (job_id BIGINT, name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE __all_restore_job (job_id BIGINT, tenant_name VARCHAR(128));
CREATE TABLE __all_restore_task (job_id BIGINT, tenant_id BIGINT);
CREATE TABLE __all_restore_job_history (job_id BIGINT, tenant_name VARCHAR(128));
CREATE TABLE __all_rootservice_job (job_id BIGINT, tenant_id BIGINT, job_type VARCHAR(128), job_status VARCHAR(64),
    progress BIGINT, sql_text VARCHAR(4000));

-- 4.x parameters, archive dests, delete policies, storage info
CREATE TABLE CDB_OB_BACKUP_PARAMETER (tenant_id BIGINT, name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE DBA_OB_BACKUP_PARAMETER (name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE CDB_OB_ARCHIVE_DEST (tenant_id BIGINT, dest_no BIGINT DEFAULT 1, name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE DBA_OB_ARCHIVE_DEST (dest_no BIGINT DEFAULT 1, name VARCHAR(128), value VARCHAR(4000));
CREATE TABLE CDB_OB_BACKUP_DELETE_POLICY (tenant_id BIGINT, policy_name VARCHAR(128), recovery_window VARCHAR(64));
CREATE TABLE DBA_OB_BACKUP_DELETE_POLICY (policy_name VARCHAR(128), recovery_window VARCHAR(64));
CREATE TABLE CDB_OB_BACKUP_STORAGE_INFO (tenant_id BIGINT, path VARCHAR(1024), endpoint VARCHAR(1024), dest_id BIGINT,
    dest_type VARCHAR(64), authorization VARCHAR(1024), extension VARCHAR(1024), check_file_name VARCHAR(1024),
    last_check_timestamp TIMESTAMP(6));

-- 4.x log archive and pieces
CREATE TABLE CDB_OB_ARCHIVELOG_SUMMARY (incarnation BIGINT, round_id BIGINT, tenant_id BIGINT, path VARCHAR(1024),
    start_scn BIGINT, start_scn_display VARCHAR(32), checkpoint_scn BIGINT, checkpoint_scn_display VARCHAR(32),
    status VARCHAR(64));
CREATE TABLE CDB_OB_ARCHIVELOG_PIECE_FILES (tenant_id BIGINT, round_id BIGINT, piece_id BIGINT, dest_id BIGINT,
    start_scn BIGINT, start_scn_display VARCHAR(32), checkpoint_scn BIGINT, checkpoint_scn_display VARCHAR(32), max_scn BIGINT,
    status VARCHAR(64), file_status VARCHAR(64), path VARCHAR(1024), output_bytes BIGINT, compatible VARCHAR(64));

-- 4.x data backup
CREATE TABLE CDB_OB_BACKUP_JOBS (job_id BIGINT, incarnation BIGINT, tenant_id BIGINT, backup_set_id BIGINT,
    backup_type VARCHAR(32), path VARCHAR(1024), start_timestamp TIMESTAMP(6), status VARCHAR(64), comment VARCHAR(1024),
    description VARCHAR(1024));
CREATE TABLE CDB_OB_BACKUP_JOB_HISTORY (job_id BIGINT, incarnation BIGINT, tenant_id BIGINT, backup_set_id BIGINT,
    backup_type VARCHAR(32), path VARCHAR(1024), start_timestamp TIMESTAMP(6), end_timestamp TIMESTAMP(6), status VARCHAR(64),
    comment VARCHAR(1024), description VARCHAR(1024));
CREATE TABLE CDB_OB_BACKUP_TASKS (tenant_id BIGINT, backup_set_id BIGINT, data_progress VARCHAR(64));
CREATE TABLE CDB_OB_BACKUP_SET_FILES (tenant_id BIGINT, incarnation BIGINT, backup_set_id BIGINT, dest_id BIGINT,
    backup_type VARCHAR(32), prev_full_backup_set_id BIGINT, prev_inc_backup_set_id BIGINT, start_timestamp TIMESTAMP(6),
    end_timestamp TIMESTAMP(6), status VARCHAR(64), file_status VARCHAR(64), plus_archivelog VARCHAR(8), start_replay_scn BIGINT,
    start_replay_scn_display VARCHAR(32), min_restore_scn BIGINT, min_restore_scn_display VARCHAR(32), output_bytes BIGINT,
    path VARCHAR(1024));
CREATE TABLE CDB_OB_BACKUP_DELETE_TASKS (tenant_id BIGINT, task_id BIGINT, incarnation BIGINT, job_id BIGINT,
    task_type VARCHAR(64), id BIGINT, round_id BIGINT, dest_id BIGINT, start_timestamp TIMESTAMP(6), end_timestamp TIMESTAMP(6),
    status VARCHAR(64), total_ls_count BIGINT, finish_ls_count BIGINT, total_task_count BIGINT, finish_task_count BIGINT,
    result VARCHAR(64), comment VARCHAR(1024), path VARCHAR(1024));
CREATE TABLE CDB_OB_BACKUP_DELETE_TASK_HISTORY AS SELECT * FROM CDB_OB_BACKUP_DELETE_TASKS WITH NO DATA;

-- 4.x restore and recover table
CREATE TABLE CDB_OB_RESTORE_PROGRESS (job_id BIGINT, tenant_id BIGINT, backup_cluster_name VARCHAR(128),
    backup_tenant_name VARCHAR(128), backup_tenant_id BIGINT, backup_dest VARCHAR(1024), restore_tenant_name VARCHAR(128),
    restore_tenant_id BIGINT, restore_option VARCHAR(1024), restore_scn_display VARCHAR(32), recover_scn_display VARCHAR(32),
    start_timestamp TIMESTAMP(6), status VARCHAR(64), restore_progress VARCHAR(64), recover_progress VARCHAR(64),
    description VARCHAR(1024));
CREATE TABLE CDB_OB_RESTORE_HISTORY (job_id BIGINT, tenant_id BIGINT, backup_cluster_name VARCHAR(128),
    backup_tenant_name VARCHAR(128), backup_tenant_id BIGINT, backup_dest VARCHAR(1024), restore_tenant_name VARCHAR(128),
    restore_tenant_id BIGINT, restore_option VARCHAR(1024), restore_scn_display VARCHAR(32), start_timestamp TIMESTAMP(6),
    finish_timestamp TIMESTAMP(6), status VARCHAR(64), comment VARCHAR(1024), description VARCHAR(1024));
CREATE TABLE CDB_OB_RECOVER_TABLE_JOBS (tenant_id BIGINT, job_id BIGINT, start_timestamp TIMESTAMP(6),
    finish_timestamp TIMESTAMP(6), status VARCHAR(64), aux_tenant_name VARCHAR(128), target_tenant_name VARCHAR(128),
    import_all VARCHAR(8), db_list VARCHAR(1024), table_list VARCHAR(1024), restore_scn_display VARCHAR(32),
    restore_option VARCHAR(1024), backup_dest VARCHAR(1024), backup_set_list VARCHAR(1024), backup_piece_list VARCHAR(1024),
    backup_passwd VARCHAR(128), external_kms_info VARCHAR(1024), remap_db_list VARCHAR(1024), remap_table_list VARCHAR(1024),
    remap_tablegroup_list VARCHAR(1024), remap_tablespace_list VARCHAR(1024), result VARCHAR(64), comment VARCHAR(1024),
    description VARCHAR(1024));
CREATE TABLE CDB_OB_RECOVER_TABLE_JOB_HISTORY AS SELECT * FROM CDB_OB_RECOVER_TABLE_JOBS WITH NO DATA;

-- 3.x secondary backup
CREATE TABLE CDB_OB_BACKUP_BACKUPSET_JOB (job_id BIGINT, incarnation BIGINT, tenant_id BIGINT, backup_set_id BIGINT,
    type VARCHAR(64), tenant_name VARCHAR(128), status VARCHAR(64), backup_dest VARCHAR(1024));
CREATE TABLE CDB_OB_BACKUP_BACKUPSET_JOB_HISTORY AS SELECT * FROM CDB_OB_BACKUP_BACKUPSET_JOB WITH NO DATA;
CREATE TABLE CDB_OB_BACKUP_BACKUPSET_TASK (job_id BIGINT, incarnation BIGINT, tenant_id BIGINT, bs_key BIGINT,
    backup_type VARCHAR(8), start_time TIMESTAMP(6), completion_time TIMESTAMP(6), status VARCHAR(64));
CREATE TABLE CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY AS SELECT * FROM CDB_OB_BACKUP_BACKUPSET_TASK WITH NO DATA;
CREATE TABLE CDB_OB_BACKUP_BACKUP_ARCHIVELOG (incarnation BIGINT, log_archive_round BIGINT, tenant_id BIGINT,
    status VARCHAR(64), start_piece_id BIGINT, backup_piece_id BIGINT, min_first_time TIMESTAMP(6), max_next_time TIMESTAMP(6));

-- tables and databases
CREATE TABLE __all_table_v2_history (table_id BIGINT, table_name VARCHAR(256), table_type BIGINT, database_id BIGINT,
    is_deleted INT DEFAULT 0, gmt_create TIMESTAMP(6));
CREATE TABLE __all_database_history (database_id BIGINT, database_name VARCHAR(128), is_deleted INT DEFAULT 0,
    gmt_create TIMESTAMP(6));
CREATE TABLE __all_virtual_table (tenant_id BIGINT, table_id BIGINT, table_name VARCHAR(256), database_id BIGINT,
    table_type BIGINT, table_mode BIGINT DEFAULT 0, gmt_create TIMESTAMP(6));
CREATE TABLE __all_virtual_database (tenant_id BIGINT, database_id BIGINT, database_name VARCHAR(128),
    collation_type BIGINT, in_recyclebin INT DEFAULT 0, gmt_create TIMESTAMP(6));
CREATE TABLE __all_virtual_recyclebin (tenant_id BIGINT, table_id BIGINT, type INT);
