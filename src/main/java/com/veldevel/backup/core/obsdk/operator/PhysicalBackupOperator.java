/*
 * Declares the cluster-wide physical backup contract: backup and restore destinations, expiry and
 * auto-delete of backups, log archiving, full and incremental data backups, restores and
 * single-table recovery, and queries over data, log, restore and delete tasks, backup sets and
 * archive pieces. Lookups of a single task, piece or id return Optional, so an absent result is
 * empty rather than null, while other queries return lists or counts. Several monitoring queries
 * take a threshold whose unit appears in the parameter name: hours for failed tasks, days for
 * stale successful backups, minutes for timed-out tasks and seconds for log delay.
 */
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.IBackupTimeoutResolver;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupSet;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface PhysicalBackupOperator extends IBackupTimeoutResolver {
    /**
     * 设置备份目的地
     *
     * @param destination 备份目的地
     */
    void setBackupDestination(String destination);

    /**
     * 获取备份目的地
     *
     * @return 备份目的地
     */
    String getBackupDestination();

    /**
     * 设置备份过期天数
     *
     * @param days 过期时间
     */
    void setBackupExpireDays(Long days);

    /**
     * 设置过期备份集自动删除设置
     *
     * @param autoDelete 是否设置为自动删除
     */
    void setAutoDeleteExpiredBackup(boolean autoDelete);

    /**
     * 启动日志归档
     */
    void startLogBackup();

    /**
     * 停止日志归档
     */
    void stopLogBackup();

    /**
     * 启动数据全量备份
     */
    void startFullDataBackup();

    /**
     * 启动数据增量备份
     */
    void startIncrementalDataBackup();

    /**
     * 取消数据备份
     */
    void cancelDataBackup();

    /**
     * 暂停数据备份
     */
    void suspendDataBackup();

    /**
     * 恢复数据备份
     */
    void resumeDataBackup();

    /**
     * 启动租户级备份
     *
     * @param tenantName  租户名
     * @param destination 备份目的地
     */
    void startTenantBackup(String tenantName, String destination);

    /**
     * 设置备份并行度
     */
    void setObEsiProcess(Boolean enabled);

    /**
     * 列出租户等日志任务
     *
     * @return ObLogBackupTask列表
     */
    List<ObLogBackupTask> listTenantLogBackupTasks();

    /**
     * 获取集群层面最近一次日志备份任务
     *
     * @return ObLogBackupTask
     */
    Optional<ObLogBackupTask> getLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param);

    /**
     * 获取集群层面各租户最近一次日志备份任务列表
     *
     * @return ObLogBackupTask列表
     */
    List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param);

    /**
     * 获取租户层面最近一次日志备份任务
     *
     * @return ObLogBackupTask
     */
    Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param);

    /**
     * 列出集群数据备份任务列表
     *
     * @return ObDataBackupTask列表
     */
    List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param);

    /**
     * 列出集群级租户备份任务列表
     *
     * @return ObDataBackupTask
     */
    List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param);

    /**
     * 列出集群所有租户正在执行中的备份任务
     *
     * @return ObDataBackupTask列表
     */
    List<ObDataBackupTask> listClusterRunningDataBackupTasks();

    /**
     * 查询集群近N小时最新FAILED状态备份任务列表
     */
    List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdHours);

    /**
     * 查询近N天未成功过的最新集群级备份任务
     */
    List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays);

    /**
     * 超过xx分钟未执行完成的集群级备份任务
     */
    List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes);

    /**
     * 列出日志备份延迟N秒的日志备份任务
     */
    List<ObLogBackupTask> listLongDelayLogBackupTasks(int delayLimitSeconds);

    /**
     * 列出集群所有租户的最新备份任务
     *
     * @return ObDataBackupTask列表
     */
    List<ObDataBackupTask> listLatestClusterDataBackupTasks();

    /**
     * 列出租户层面全量备份任务
     *
     * @return ObDataBackupTask列表
     */
    List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param);

    /**
     * 列出集群所有租户最近的全量备份任务
     */
    Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask();

    /**
     * 列出集群所有租户最近一次成功的备份集
     */
    List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks();

    /**
     * 设置集群内恢复并发度
     *
     * @param restoreThreadNumber 并发度
     */
    void setRestoreThreadNumber(Long restoreThreadNumber);

    /**
     * 执行恢复任务
     */
    void restore(ObRestoreOption restoreOption);

    /**
     * 执行单表恢复任务
     */
    void recoverTable(ObRestoreOption restoreOption);

    /**
     * 租户级恢复预览
     *
     * @param restoreOption 恢复选项
     */
    List<ObRestorePreviewItem> restorePreview(ObRestoreOption restoreOption);

    /**
     * 添加恢复集群源备份目的地
     *
     * @param path 备份目的地
     */
    void addRestoreSource(String path);

    /**
     * 清理恢复集群源备份目的地
     */
    void clearRestoreSource();

    /**
     * 激活standby租户
     *
     */
    @Deprecated
    void activateStandbyTenant(String tenantName);

    /**
     * 查询恢复任务列表
     */
    List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param);

    /**
     * 查询单表恢复任务列表
     */
    List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam param);

    /**
     * 日志归档轮转设置状态
     *
     * @return 是否轮转
     */
    boolean checkLogBackupPieceSwitch();

    /**
     * 服务侧过期自动删除是否开启
     *
     * @return 是否开启
     */
    boolean checkAutoDeleteExpiredBackup();

    /**
     * 备份目的地恢复窗口
     */
    String getBackupRecoveryWindow();

    /**
     * 根据恢复任务id获取恢复任务信息
     */
    Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId);

    /**
     * 设置归档时间粒度
     *
     * @param pieceSwitch 时间粒度
     */
    void setLogBackupPieceSwitch(long pieceSwitch);

    /**
     * 查询集群层所有租户的备份集
     */
    List<ObBackupSet> listClusterBackupSets();

    /**
     * 查询集群层某个租户条件下的备份集
     */
    List<ObBackupSet> listClusterBackupSets(ObTenantBackupSetQueryParam param);

    /**
     * 租户级的备份集数量
     */
    long countClusterBackupSets(ObTenantBackupSetQueryParam param);

    /**
     * 查询所有已归档的归档集
     */
    List<ObBackupPiece> listClusterFrozenBackupPieces();

    /**
     * 查询每个租户归档状态下最新一份归档集
     */
    List<ObBackupPiece> listClusterMaxFrozenBackupPieces();

    /**
     * 查询集群层租户最大的一个已经归档完成的归档集
     */
    Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long tenantId);

    /**
     * 根据ID查询一个归档集
     */
    Optional<ObBackupPiece> getBackupPiece(Long tenantId, Long pieceId);

    /**
     * 依赖于backupSetId的最近一轮归档集的ID
     */
    Optional<Long> getBackupPieceIdOfBackupSetDependOn(Long tenantId, Long backupSetId);

    /**
     * 查询某个时间以来的包含所有归档日志的归档集
     */
    List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long tenantId, Date time);

    /**
     * 获取日志归档备份周期
     *
     * @return 日志归档备份周期
     */
    LogArchiveCheckpointIntervalOption getLogBackupPeriod(String tenantName);

    /**
     * 设置日志归档备份周期
     *
     * @param period 日志归档备份周期
     */
    void setLogBackupPeriod(String tenantName, LogArchiveCheckpointIntervalOption period);

    /**
     * 列出备份删除任务列表
     *
     * @return 备份删除任务列表
     */
    List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam param);

    /**
     * 统计备份删除任务数量
     *
     * @return 备份删除任务数量
     */
    long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam param);
}
