/*
 * Runs restore-job lookup and cleanup against OceanBase internal tables through one injected JDBC
 * template. Lookup reads __all_rootservice_job rows whose recorded statement names both the tenant
 * and the job id. Each row is mapped onto TenantJobProgress by column name. Cleanup deletes one
 * job id's rows from four system tables in a method marked @Transactional.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.TenantJobProgress;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.transaction.annotation.Transactional;

public class MysqlLogicalBackupOperator implements LogicalBackupOperator {

    /**
     * Jobs are matched by substrings of the recorded statement text. The id follows "job_id=", and
     * the tenant name sits between "RESTORE TENANT " and " FROM". The id must not be followed by
     * another digit, so id 12 does not match text containing job_id=123.
     */
    private static final String SELECT_RESTORE_JOB_WITH_TENANT_NAME_AND_JOB_ID_FORMAT = "" +
            "SELECT " +
            "                    tenant_id, job_id, job_type, job_status, progress " +
            "FROM oceanbase.__all_rootservice_job " +
            "WHERE sql_text REGEXP CONCAT('job_id=',?,'([^0-9]|$)') and sql_text like CONCAT('%ALTER SYSTEM RESTORE TENANT ',?,' FROM%')";

    private static final String DELETE_RESTORE_JOB_BY_JOB_ID = "DELETE FROM oceanbase.__all_restore_job where job_id = ?";

    private static final String DELETE_RESTORE_TASK_BY_JOB_ID = "DELETE FROM oceanbase.__all_restore_task where job_id = ?";

    private static final String DELETE_RESTORE_JOB_HISTORY_BY_JOB_ID = "DELETE FROM oceanbase.__all_restore_job_history where job_id = ?";

    private static final String DELETE_ROOT_SERVICE_JOB_BY_JOB_ID = "DELETE FROM oceanbase.__all_rootservice_job where job_id = ?";

    private final ObBackupJdbcTemplate connectTemplate;

    public MysqlLogicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
    }

    @Override
    public List<TenantJobProgress> getRestoreJobList(String restoreTenantName, Long ocpJobId) {
        // Both arguments are required. A null one makes Validate throw NullPointerException before
        // any query runs.
        Validate.notNull(restoreTenantName);
        Validate.notNull(ocpJobId);
        // Parameters bind in placeholder order: the job id fills the REGEXP and the tenant name
        // fills the LIKE. Snake-case columns such as job_status map to camel-case properties such
        // as jobStatus.
        return connectTemplate.query(SELECT_RESTORE_JOB_WITH_TENANT_NAME_AND_JOB_ID_FORMAT,
                new Object[]{ocpJobId, restoreTenantName},
                new BeanPropertyRowMapper<>(TenantJobProgress.class));
    }

    @Override
    @Transactional
    public void deleteDirtyRestoreJob(Long jobId) {
        // Deletes run in this order: restore job, tasks, history, then the rootservice job record.
        // A table with no matching row is just zero rows updated.
        connectTemplate.update(DELETE_RESTORE_JOB_BY_JOB_ID, jobId);
        connectTemplate.update(DELETE_RESTORE_TASK_BY_JOB_ID, jobId);
        connectTemplate.update(DELETE_RESTORE_JOB_HISTORY_BY_JOB_ID, jobId);
        connectTemplate.update(DELETE_ROOT_SERVICE_JOB_BY_JOB_ID, jobId);
    }
}
