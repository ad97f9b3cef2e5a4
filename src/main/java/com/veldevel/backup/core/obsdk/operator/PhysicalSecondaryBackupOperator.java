/*
 * Declares secondary backup operations across all tenants: setting, updating or clearing the
 * secondary destination, starting data secondary backup for all pieces or for a given piece id,
 * starting and stopping log secondary backup in a chosen LogSecondaryBackupMode, and listing
 * running and finished tasks.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.enums.LogSecondaryBackupMode;
import com.veldevel.backup.core.obsdk.IBackupTimeoutResolver;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.option.LogSecondaryBackupCheckPeriodOption;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;

import java.util.List;
import java.util.Optional;

/**
 * startDataSecondaryBackup has two overloads, one with no arguments and one taking a piece id, and
 * getMaxSecondaryBackupPieceId returns an Optional that is empty when no piece id is available.
 */
public interface PhysicalSecondaryBackupOperator extends IBackupTimeoutResolver {
    /**
     * 设置集群内所有租户级二级备份备份目的地
     *
     * @param destination 备份目的地
     */
    void setSecondaryBackupDestination(String destination);

    /**
     * 取消日志二级备份、数据二级备份并清空备份目的地
     */
    void clearSecondaryBackupDestination();

    /**
     * 所有租户二级备份数据备份
     */
    void startDataSecondaryBackup();

    /**
     * 指定归档集ID
     *
     * @param pieceId 轮转ID
     */
    void startDataSecondaryBackup(final long pieceId);

    /**
     * 设置以及备份的检查落盘周期方法
     */
    void setLogSecondaryBackupCheckPeriod(final LogSecondaryBackupCheckPeriodOption option);

    /**
     * 启动日志二级备份（可能有不同模式）
     */
    void startLogSecondaryBackup(final LogSecondaryBackupMode mode);

    /**
     * 停止日志二级备份（可能有不同模式）
     */
    void stopLogSecondaryBackup(final LogSecondaryBackupMode mode);

    /**
     * 集群所有级别运行中的二级数据备份任务
     */
    List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(final ObBackupTaskQueryParam param);

    /**
     * 集群所有级别已完成的二级数据备份任务
     */
    List<ObDataSecondaryBackupTask> listClusterDataSecondaryBackupHistoryTasks(
            final ObBackupTaskQueryParam param);

    /**
     * 集群所有级别运行中的二级日志备份任务
     */
    List<ObLogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(final ObLogBackupTaskQueryParam param);

    /**
     * 查询集群当前已到达最大的二级备份piece_id
     */
    Optional<Long> getMaxSecondaryBackupPieceId();

    /**
     * 修改二级备份路径
     */
    void updateSecondaryBackupDestOption(ObBackupBackupDestOption option);
}
