/*
 * Estimates physical restore progress as a percentage by giving each restore phase a fixed band of
 * the 0–100 scale and reading the task's current phase. calcProgress walks the phase table in enum
 * order, counting every phase it passes before the current one as finished at its band's end. It
 * then places the current phase within its own band. Statuses outside the table fall back to the
 * progress figures the task itself reports while it is running.
 */
package com.veldevel.backup.core.model.progress;

import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;

import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.Map;

import lombok.Data;

/**
 * 恢复进度处理类
 */
@Data
public class RestoreProgressHandler {
    /**
     * The phase this band belongs to, and the percent values reported at its start and at its end.
     */
    private final PhysicalRestoreTaskStatus status;
    private final int startProgress;
    private final int endProgress;

    private RestoreProgressHandler(PhysicalRestoreTaskStatus status, int startProgress, int endProgress) {
        this.status = status;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    /**
     * EnumMap iterates keys in enum declaration order, so calcProgress treats phases as earlier
     * according to the enum's order, not the order of these puts; the bands leave one-point gaps
     * between phases.
     */
    private static final Map<PhysicalRestoreTaskStatus, RestoreProgressHandler> PROGRESS_HANDLER_MAP =
        new EnumMap<PhysicalRestoreTaskStatus, RestoreProgressHandler>(PhysicalRestoreTaskStatus.class) {
            {
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_CREATE_TENANT,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_CREATE_TENANT, 0, 5));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SYS_REPLICA,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SYS_REPLICA, 6, 20));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UPGRADE_PRE,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UPGRADE_PRE, 21, 25));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UPGRADE_POST,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UPGRADE_POST, 26, 30));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_MODIFY_SCHEMA,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_MODIFY_SCHEMA, 31, 35));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_CREATE_USER_PARTITIONS,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_CREATE_USER_PARTITIONS, 36, 40));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_USER_REPLICA,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_USER_REPLICA, 41, 90));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_REBUILD_INDEX,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_REBUILD_INDEX, 91, 95));
                put(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_POST_CHECK,
                    new RestoreProgressHandler(PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_POST_CHECK, 96, 100));
            }
        };

    private static boolean contains(PhysicalRestoreTaskStatus status) {
        return PROGRESS_HANDLER_MAP.containsKey(status);
    }

    /**
     * Converts the raw status text with fromValue and reports whether that phase has a progress
     * band.
     */
    public static boolean contains(String status) {
        PhysicalRestoreTaskStatus restoreStatus = PhysicalRestoreTaskStatus.fromValue(status);
        return contains(restoreStatus);
    }

    public static RestoreProgress calcProgress(ObRestoreTask task) {
        RestoreProgress restoreProgress = new RestoreProgress();
        PhysicalRestoreTaskStatus restoreStatus =
            PhysicalRestoreTaskStatus.fromValue(task.getStatus());
        if (PROGRESS_HANDLER_MAP.containsKey(restoreStatus)) {
            double progress = 0;
            // progress keeps the end of the last band passed, so each phase's value starts from
            // its predecessor's completion.
            for (Map.Entry<PhysicalRestoreTaskStatus, RestoreProgressHandler> entry : PROGRESS_HANDLER_MAP.entrySet()) {
                RestoreProgressHandler rp = entry.getValue();
                if (restoreStatus == rp.getStatus()) {
                    // Only the two replica-copying phases interpolate inside their band by
                    // finished partitions; for example, USER_REPLICA with 50 of 200 partitions
                    // gives 41 + 0.25 × 49 = 53.25.
                    if (restoreStatus == PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SYS_REPLICA
                        || restoreStatus == PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_USER_REPLICA) {
                        Long partitionCount = task.getPartitionCount();
                        Long finishPartitionCount = task.getFinishPartitionCount();
                        // Without a positive partition count the value stays at the previous
                        // band's end, or 0 if no band was passed.
                        if (partitionCount != null && partitionCount > 0 && finishPartitionCount != null) {
                            progress = rp.getStartProgress()
                                + ((finishPartitionCount / (double) partitionCount) * (rp.getEndProgress() - rp.getStartProgress()));
                        }
                    } else {
                        // Other phases have no finer measure, so they report the start of their
                        // band until the status moves on.
                        progress = rp.getStartProgress();
                    }
                    // Stops at the current phase so that later bands are not counted.
                    break;
                } else {
                    progress = rp.getEndProgress();
                }
            }
            restoreProgress.setDataRestoreProgress(String.format("%.2f", progress));
        } else if (restoreStatus.isRunning()) {
            // Running phases outside the table use the task's own data and log progress strings,
            // with "0" when either is missing, and also report the current restore timestamp; any
            // other status leaves every field null.
            if (task.getDataRestoreProgress() != null) {
                restoreProgress.setDataRestoreProgress(task.getDataRestoreProgress());
            } else {
                restoreProgress.setDataRestoreProgress("0");
            }
            if (task.getLogRestoreProgress() != null) {
                restoreProgress.setLogRestoreProgress(task.getLogRestoreProgress());
            } else {
                restoreProgress.setLogRestoreProgress("0");
            }
            restoreProgress.setRestoreCurrentTime(task.getRestoreCurrentTimestamp());
        }
        return restoreProgress;
    }

    @Data
    public static class RestoreProgress {
        /**
         * Percent strings are formatted or copied as shown in calcProgress; restoreCurrentTime is
         * set only for running phases outside the table.
         */
        private String dataRestoreProgress;
        private String logRestoreProgress;
        private Timestamp restoreCurrentTime;
    }
}
