/*
 * Database parameter names, and keys used inside destination and archive option strings, kept as
 * String constants so that every query and parse uses one spelling.
 */
package com.veldevel.backup.core.constants;

public class OBParameterConstants {
    public static final String TIME_ZONE = "time_zone";

    public static final String SYSTEM_TIME_ZONE = "system_time_zone";

    public static final String BACKUP_DEST = "backup_dest";

    public static final String DATA_BACKUP_DEST = "data_backup_dest";

    public static final String LOG_ARCHIVE_DEST = "log_archive_dest";

    public static final String BACKUP_BACKUP_DEST = "backup_backup_dest";

    public static final String BACKUP_DEST_OPTION = "backup_dest_option";

    /**
     * This holds the same string as BACKUP_DEST_OPTION_LOG_ARCHIVE_CHECKPOINT_INTERVAL, while
     * LOG_ARCHIVE_CHECKPOINT_INTERVAL below holds archive_lag_target, so choose by value, not by
     * name.
     */
    public static final String LOG_ARCHIVE_CHECKPOINT_INTERVAL_227X_3X = "log_archive_checkpoint_interval";

    public static final String LOG_ARCHIVE_DEST_STATE = "log_archive_dest_state";

    public static final String LOG_ARCHIVE_CHECKPOINT_INTERVAL = "archive_lag_target";

    public static final String AUTO_DELETE_EXPIRED_BACKUP = "auto_delete_expired_backup";

    public static final String BACKUP_RECOVERY_WINDOW = "backup_recovery_window";

    public static final String BACKUP_BACKUP_DEST_OPTION = "backup_backup_dest_option";

    public static final String RESTORE_CONCURRENCY = "restore_concurrency";

    public static final String ENABLE_OB_ESI_PROGRESS = "enable_ob_esi_process";

    public static final String BACKUP_DEST_OPTION_LOG_ARCHIVE_PIECE_SWITCH_INTERVAL =
            "log_archive_piece_switch_interval";

    public static final String BACKUP_DEST_OPTION_BACKUP_COPIES = "backup_copies";

    public static final String BACKUP_DEST_OPTION_AUTO_DELETE_OBSOLETE_BACKUP = "auto_delete_obsolete_backup";

    public static final String BACKUP_DEST_OPTION_LOG_ARCHIVE_CHECKPOINT_INTERVAL = "log_archive_checkpoint_interval";

    public static final String BACKUP_DEST_OPTION_RECOVERY_WINDOW = "recovery_window";

    /**
     * The leading underscore is part of the parameter name and must be kept.
     */
    public static final String RESTORE_IDLE_TIME = "_restore_idle_time";

    public static final String LOG_RESTORE_CONCURRENCY = "log_restore_concurrency";

    public static final String HA_HIGH_THREAD_SCORE = "ha_high_thread_score";

    /**
     * ARCHIVE_DEST_PATH holds path, the same string as BackupConstants.PARAMETER_NAME_PATH, so
     * both constants match one key.
     */
    public static final String ARCHIVE_DEST_PATH = "path";

    public static final String ARCHIVE_DEST_STATE = "state";

    public static final String ARCHIVE_DEST_BINDING = "binding";

    public static final String ARCHIVE_DEST_PIECE_SWITCH_INTERVAL = "piece_switch_interval";

    public static final String OB_STORAGE_S3_URL_ENCODE_TYPE = "ob_storage_s3_url_encode_type";

}
