/*
 * Runs remote backup replication tasks one at a time. addTask registers the task by name, blocks
 * the caller on a single-permit semaphore, then hands the work to a one-thread executor that start
 * creates. The worker resolves the target bucket and refuses to run if a replication rule already
 * exists. It then replicates the task's prefixes batch by batch, polling each batch until it is
 * done or times out, and deletes the rule after each batch. cancel only records a flag by name,
 * which the worker checks between and during batches. A finally block releases the semaphore and
 * clears both maps.
 */
package com.veldevel.backup.core.replication.scheduler;

import com.aliyun.oss.OSSClient;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.backup.core.exception.BaseException;
import com.veldevel.backup.core.exception.ErrorCodes;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.enums.SchedulerType;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.backup.core.replication.model.RemoteBucket;
import com.veldevel.backup.core.replication.operator.AbstractBackupReplicationOperator;
import com.veldevel.backup.core.utils.OssUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 Semaphore 实现的远程数据复制调度器
 *
 * 同一时刻，一个时刻仅允许执行一次远程数据复制任务
 *
 */
@Data
public class SemaphoreBackupReplicateScheduler extends AbstractBackupReplicateScheduler {

    private static final Logger log = LoggerFactory.getLogger(SemaphoreBackupReplicateScheduler.class);

    /**
     * Holds one permit, so a second addTask call blocks inside waitSemaphoreSuccess until the
     * running task's finally block releases it.
     */
    private Semaphore semaphore;
    private AtomicBoolean schedulerRunning;
    private ExecutorService executor;
    private BackupReplicateTask runningTask;
    /**
     * Task names that are waiting for or holding the permit. cancel accepts only names found here.
     */
    private ConcurrentHashMap<String, Object> allTask;
    /**
     * Names flagged by cancel. The worker reads this map; releaseSemaphore clears the entry.
     */
    private ConcurrentHashMap<String, Object> canceledTask;

    /**
     * The executor is not built here; it exists only after start, and stop sets it back to null.
     */
    public SemaphoreBackupReplicateScheduler(AbstractBackupReplicationOperator replicationOperator) {
        this.replicationOperator = replicationOperator;
        this.schedulerType = SchedulerType.SEMAPHORE_SCHEDULER;
        this.storageType = replicationOperator.getStorageType();
        this.semaphore = new Semaphore(1);
        this.schedulerRunning = new AtomicBoolean(false);
        this.allTask = new ConcurrentHashMap<>();
        this.canceledTask = new ConcurrentHashMap<>();
    }

    @Override
    public Future<BackupReplicateTask> addTask(BackupReplicateTask task) {
        log.info("all task in scheduler: {}, current running task {}, semaphore {}",
            allTask.keys(),
            runningTask,
            semaphore.availablePermits());
        // 获取信号量
        if (!waitSemaphoreSuccess(task)) {
            return null;
        }
        log.info("backup replication task [{}] get semaphore success, task will running...", task.getTaskName());
        // The status is RUNNING as soon as the permit is held, even before the executor thread
        // picks up the work.
        task.setStatus(BackupReplicateTaskStatus.RUNNING);
        return executor.submit(() -> {

            try {
                BackupStorageConnectInfo sourceConnect = task.getSourceConnectInfo();
                RemoteBucket remoteBucket = getOSSBucketInfo(task.getTargetConnectInfo(), task.getCrossCloudInfo());
                // 检查远程存储中目标桶是否存在 复制规则
                if (replicationOperator.existReplicateRule(sourceConnect, remoteBucket)) {
                    setTaskFailed(task, new BaseException(ErrorCodes.REPLICATION_RULE_EXIST_BEFORE_TASK));
                    return task;
                }
                // 创建重试机制
                Retryer<Boolean> retryer = buildRetryer(task);
                // 分批 进行远程数据复制任务
                for (List<String> oneBatch : splitToPieces(task)) {
                    // Cancellation is checked before each batch is started, so an in-flight batch
                    // is never stopped here.
                    if (taskCanceled(task)) {
                        break;
                    }
                    log.info("backup replication task [{}] do batch task, prefix={}", task.getTaskName(), oneBatch);
                    // 执行一次远程数据复制
                    replicationOperator.addRemoteBackupReplication(sourceConnect, oneBatch, remoteBucket);
                    // 轮询远程备份复制是否完成，任务取消时提前结束
                    retryer.call(() -> taskCanceled(task) ||
                        replicationOperator.isBackupReplicateDone(sourceConnect, oneBatch, remoteBucket));
                    // 任务完成，删除复制规则
                    replicationOperator.deleteReplicationRuleIfExist(sourceConnect, remoteBucket);
                }
                setTaskFinish(task);
                return task;
            } catch (Exception e) {
                setTaskFailed(task, new BaseException(ErrorCodes.REPLICATION_TASK_FAILED, e));
                // 任务失败，删除复制规则
                cleanReplicationRuleNoException(task);
                return task;
            } finally {
                // Runs on success, failure and cancellation alike, so the permit is always
                // returned and the name is dropped from both maps.
                releaseSemaphore(task);
            }
        });
    }

    @Override
    public void start() {
        // Repeated calls do nothing once the running flag is set.
        if (isRunning()) {
            log.info("scheduler has running...");
            return;
        }
        initTaskExecutor();
        schedulerRunning.set(true);
    }

    @Override
    public synchronized void stop() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        schedulerRunning.set(false);
    }

    @Override
    public boolean isRunning() {
        return schedulerRunning.get();
    }

    // 取消任务
    @Override
    public boolean cancel(String taskName) {
        log.info("try cancel task {}", taskName);
        if (allTask.containsKey(taskName)) {
            canceledTask.put(taskName, new Object());
            return true;
        }
        return false;
    }

    private void releaseSemaphore(BackupReplicateTask task) {
        log.info("backup replication task [{}] release semaphore", task.getTaskName());
        runningTask = null;
        semaphore.release();
        // Guards against an empty name, which was never meaningfully registered.
        if (StringUtils.isNotEmpty(task.getTaskName())) {
            allTask.remove(task.getTaskName());
            canceledTask.remove(task.getTaskName());
        }
    }

    private boolean waitSemaphoreSuccess(BackupReplicateTask task) {
        try {
            // The task is registered before blocking, so a task still waiting for the permit can
            // already be cancelled. It then runs no batch and ends as CANCELED.
            allTask.put(task.getTaskName(), task);
            semaphore.acquire();
        } catch (InterruptedException e) {
            log.error("backup replication task [{}] get semaphore failed.", task.getTaskName(), e);
            allTask.remove(task.getTaskName());
            return false;
        }
        runningTask = task;
        return true;
    }

    /**
     * 解析 OSS 桶信息
     */
    private RemoteBucket getOSSBucketInfo(BackupStorageConnectInfo connectInfo, CrossCloudInfo crossCloudInfo) {
        // The client exists only to read the bucket region and is shut down in finally, even when
        // getBucketLocation throws.
        OSSClient targetClient = OssUtils.createClient(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
            connectInfo.getAccessKeySecret(), connectInfo.isSupportCname());
        String targetRegion;
        try {
            targetRegion = targetClient.getBucketLocation(connectInfo.getBucket());
        } finally {
            targetClient.shutdown();
        }
        RemoteBucket remoteBucket = RemoteBucket.builder()
            .bucketName(connectInfo.getBucket())
            .location(targetRegion)
            .build();
        // Cross-cloud target data is attached only when both the cloud name and the location are
        // non-empty; otherwise the bucket keeps just its name and region.
        if (crossCloudInfo != null &&
            StringUtils.isNotEmpty(crossCloudInfo.getTargetCloudName()) &&
            StringUtils.isNotEmpty(crossCloudInfo.getTargetCloudLocation())) {
            remoteBucket.setCloudName(crossCloudInfo.getTargetCloudName());
            remoteBucket.setCloudLocation(crossCloudInfo.getTargetCloudLocation());
        }
        return remoteBucket;
    }

    private void setTaskFinish(BackupReplicateTask task) {
        // A task cancelled after its last batch finished is still reported as CANCELED, not
        // SUCCESS.
        if (taskCanceled(task)) {
            task.setStatus(BackupReplicateTaskStatus.CANCELED);
            log.info("backup replication task {} canceled", task.getTaskName());
        } else {
            task.setStatus(BackupReplicateTaskStatus.SUCCESS);
            log.info("backup replication task [{}] done", task.getTaskName());
        }
    }

    private void setTaskFailed(BackupReplicateTask task, BaseException e) {
        task.setStatus(BackupReplicateTaskStatus.FAILED);
        // errorMsg stores the error code's key, while the log shows its numeric code.
        task.setErrorMsg(e.getErrorCode().getKey());
        log.error("backup replication task[{}] failed, errorCode=[{}], taskDetail=[{}]",
            task.getTaskName(), e.getErrorCode().getCode(), task, e);
    }

    private synchronized void initTaskExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1, new AbstractBackupReplicateScheduler.InitThreadFactory());
        }
    }

    private boolean taskCanceled(BackupReplicateTask task) {
        return canceledTask.containsKey(task.getTaskName());
    }

    // 构建重试器，重试间隔以及重试时长
    private Retryer<Boolean> buildRetryer(BackupReplicateTask task) {
        // Polls while the check returns false. For example, an interval of 10 and a timeout of 600
        // give roughly 60 polls, 10 seconds apart. Exceptions from the check are not retried.
        return RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .withWaitStrategy(WaitStrategies.fixedWait(task.getBatchTaskInterval(), TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(task.getBatchTaskTimeout(), TimeUnit.SECONDS))
            .build();
    }

    /**
     * Recomputes the target bucket and swallows every error, so a cleanup failure never replaces
     * the FAILED result already recorded.
     */
    private void cleanReplicationRuleNoException(BackupReplicateTask task) {
        try {
            BackupStorageConnectInfo sourceConnectInfo = task.getSourceConnectInfo();
            BackupStorageConnectInfo targetConnectInfo = task.getTargetConnectInfo();
            log.info("clean backup replication rule...");
            RemoteBucket remoteBucket = getOSSBucketInfo(targetConnectInfo, task.getCrossCloudInfo());
            replicationOperator.deleteReplicationRuleIfExist(sourceConnectInfo, remoteBucket);
        } catch (Exception e) {
            log.error("clean replication rule failed", e);
        }
    }

    /**
     * 把数据切割多份
     *
     * @param task 源数据
     * @return 切割后的数据
     */
    public List<List<String>> splitToPieces(BackupReplicateTask task) {
        // Example: prefixes [a, b, c, d, e] with size 2 give [a, b], [c, d], [e]. A null or empty
        // list gives no batches, so the task goes straight to SUCCESS.
        List<String> data = task.getPrefixList();
        int eachPieceSize = task.getBatchTaskSize();
        if (CollectionUtils.isEmpty(data)) {
            return new ArrayList<>(0);
        }
        List<List<String>> result = new ArrayList<>();
        // 非正数代表不切割
        if (eachPieceSize <= 0) {
            result.add(data);
            return result;
        }
        for (int index = 0; index < data.size(); index += eachPieceSize) {
            result.add(data.stream().skip(index).limit(eachPieceSize).collect(Collectors.toList()));
        }
        return result;
    }

}
