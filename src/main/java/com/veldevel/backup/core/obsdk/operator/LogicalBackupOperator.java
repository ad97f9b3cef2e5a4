/*
 * Declares the lookup of restore jobs by tenant name and job id, and the removal of a leftover
 * restore job.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.TenantJobProgress;

import java.util.List;

public interface LogicalBackupOperator {

    List<TenantJobProgress> getRestoreJobList(String restoreTenantName, Long ocpJobId);

    void deleteDirtyRestoreJob(Long jobId);
}
