/*
 * Turns a backup task's reported state into a percentage string for display. Only tasks whose
 * status is in progress get a value, taken from the task's own data progress when present,
 * otherwise from the ratio of finished to total partitions.
 */
package com.veldevel.backup.core.model.progress;

import com.veldevel.backup.core.enums.DataBackupTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;

import lombok.Data;

@Data
public class BackupProgressHandler {
    private final DataBackupTaskStatus status;
    private final int startProgress;
    private final int endProgress;

    private BackupProgressHandler(DataBackupTaskStatus status, int startProgress, int endProgress) {
        this.status = status;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    /**
     * Returns an object whose progress stays null when the status is not in progress or when
     * neither source of progress is available.
     */
    public static BackupProgress calcProgress(ObDataBackupTask task) {
        BackupProgress backupProgress = new BackupProgress();
        DataBackupTaskStatus status = DataBackupTaskStatus.fromValue(task.getStatus());
        if (status.isDoing()) {
            if (task.getDataProgress() != null) {
                backupProgress.setProgress(task.getDataProgress());
            } else {
                Long partitionCount = task.getPartitionCount();
                Long finishPartitionCount = task.getFinishPartitionCount();
                // A zero or missing partition count is skipped so there is no division by zero;
                // for example, 3 of 8 finished partitions gives "37.50".
                if (partitionCount != null && partitionCount > 0 && finishPartitionCount != null) {
                    String progress =
                        String.format("%.2f", (finishPartitionCount / (double) partitionCount) * 100);
                    backupProgress.setProgress(progress);
                }
            }
        }
        return backupProgress;
    }

    @Data
    public static class BackupProgress {
        private String progress;
    }
}
