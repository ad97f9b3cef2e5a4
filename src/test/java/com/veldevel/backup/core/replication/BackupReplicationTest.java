/*
 * Runs OSS prefix replication between two buckets on OssServerStub through the semaphore
 * scheduler. The scheduler is obtained from BackupReplicationSchedulerFactory for a source and
 * target pair. A task splits its prefix list into batches and returns a Future that ends in
 * SUCCESS, FAILED or CANCELED. The tests also call OSSBackupReplicationOperator directly to check
 * the replication rules left on the source bucket before and after a task. Each test gets fresh
 * buckets from start() and closes the client before the server in stop().
 */
package com.veldevel.backup.core.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.AddBucketReplicationRequest;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.model.OssClientWrapper;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.RemoteBucket;
import com.veldevel.backup.core.replication.operator.OSSBackupReplicationOperator;
import com.veldevel.backup.core.replication.scheduler.SemaphoreBackupReplicateScheduler;
import com.veldevel.backup.stubs.OssServerStub;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Backup prefixes replicated from one bucket to another through the semaphore scheduler, on
 * the OSS stand-in.
 */
class BackupReplicationTest {

    private OssServerStub oss;
    private BackupStorageConnectInfo source;
    private BackupStorageConnectInfo target;
    private OssClientWrapper sourceClient;

    @BeforeEach
    void start() throws Exception {
        // The two buckets are in different regions, the way replication between them is set up in
        // these tests.
        oss = new OssServerStub();
        oss.createBucket("src-bucket", "oss-cn-hangzhou");
        oss.createBucket("dst-bucket", "oss-cn-shanghai");
        source = BackupStorageConnectInfo.oss("oss://src-bucket", oss.endpoint(), "ak", "sk", "src-bucket");
        target = BackupStorageConnectInfo.oss("oss://dst-bucket", oss.endpoint(), "ak", "sk", "dst-bucket");
        sourceClient = new OssClientWrapper(source);
        // Three keys fall under the prefixes p1/ to p3/ that the tasks use, and other/d sits
        // outside them. This lets each test check that only the requested prefixes reach
        // dst-bucket.
        for (String key : List.of("p1/a", "p2/b", "p3/c", "other/d")) {
            sourceClient.getOssClient().putObject("src-bucket", key, new ByteArrayInputStream(key.getBytes()));
        }
    }

    @AfterEach
    void stop() throws Exception {
        sourceClient.close();
        oss.close();
    }

    /**
     * With a batch size of 2, a three-prefix task runs as two batches. The backup object id is the
     * only field that differs between the tasks these tests create.
     */
    private BackupReplicateTask task(long objectId, List<String> prefixes) {
        return BackupReplicateTask.builder().sourceConnectInfo(source).targetConnectInfo(target).prefixList(prefixes)
                .batchTaskSize(2).batchTaskInterval(1L).batchTaskTimeout(30L).obClusterId(1L).obTenantId(1002L)
                .backupObjectId(objectId).build();
    }

    @Test
    void replicatesPrefixesInBatchesAndDeletesTheRule() throws Exception {
        SemaphoreBackupReplicateScheduler scheduler = BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target);
        // The factory returns the same scheduler object for the same source and target pair
        // instead of starting a second one.
        assertSame(scheduler, BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target));

        // The batches are [p1/, p2/] and then [p3/]; get waits up to 60 seconds for both to
        // finish.
        BackupReplicateTask done = scheduler.addTask(task(1L, List.of("p1/", "p2/", "p3/"))).get(60, TimeUnit.SECONDS);
        assertEquals(BackupReplicateTaskStatus.SUCCESS, done.getStatus());
        // other/d is not copied, because its prefix was never requested.
        assertEquals(List.of("p1/a", "p2/b", "p3/c"), oss.keys("dst-bucket"));
        RemoteBucket remote = RemoteBucket.builder().bucketName("dst-bucket").build();
        // After a successful task the source bucket has no rule left towards dst-bucket.
        assertTrue(new OSSBackupReplicationOperator().getBackupReplicationRule(source, remote).isEmpty());
    }

    @Test
    void stopEndsTheWorkerAndStartBeginsAfresh() throws Exception {
        SemaphoreBackupReplicateScheduler scheduler = BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target);
        // The executor is taken before stop() so the test can check afterwards that its threads
        // really end.
        ExecutorService worker = scheduler.getExecutor();
        scheduler.stop();
        assertFalse(scheduler.isRunning());
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));

        // Starting again on a stopped scheduler returns the same instance, running again and able
        // to complete a new task.
        assertSame(scheduler, BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target));
        assertTrue(scheduler.isRunning());
        assertEquals(BackupReplicateTaskStatus.SUCCESS, scheduler.addTask(task(8L, List.of("other/"))).get(60, TimeUnit.SECONDS).getStatus());
        assertEquals(List.of("other/d"), oss.keys("dst-bucket"));
    }

    @Test
    void failsWhenARuleExistsBeforeTheTask() throws Exception {
        AddBucketReplicationRequest rule = new AddBucketReplicationRequest("src-bucket");
        rule.setTargetBucketName("dst-bucket");
        rule.setObjectPrefixList(List.of("p1/", "p2/"));
        sourceClient.getOssClient().addBucketReplication(rule);
        OSSBackupReplicationOperator operator = new OSSBackupReplicationOperator();
        RemoteBucket remote = RemoteBucket.builder().bucketName("dst-bucket").build();
        // A rule is found when every requested prefix is in its list, and an empty request also
        // finds it. Asking for p1/ and p3/ finds nothing, because p3/ is not covered.
        assertTrue(operator.getBackupReplicationRuleWithPrefix(source, List.of("p1/"), remote).isPresent());
        assertTrue(operator.getBackupReplicationRuleWithPrefix(source, List.of(), remote).isPresent());
        assertTrue(operator.getBackupReplicationRuleWithPrefix(source, List.of("p1/", "p3/"), remote).isEmpty());

        // The task fails even though the existing rule does not cover p3/: any rule towards the
        // target that is already there fails the task with this error key.
        BackupReplicateTask failed = BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target)
                .addTask(task(2L, List.of("p3/"))).get(60, TimeUnit.SECONDS);
        assertEquals(BackupReplicateTaskStatus.FAILED, failed.getStatus());
        assertEquals("error.replication.rule.exist.before.task", failed.getErrorMsg());
        // The rule that existed before the task is left in place rather than deleted.
        assertTrue(operator.existReplicationRule(source, remote));
    }

    @Test
    void keepsAWholeBucketRuleAndReportsRuleFailures() throws Exception {
        // A rule with no prefix list covers the whole bucket.
        AddBucketReplicationRequest whole = new AddBucketReplicationRequest("src-bucket");
        whole.setTargetBucketName("dst-bucket");
        sourceClient.getOssClient().addBucketReplication(whole);
        OSSBackupReplicationOperator operator = new OSSBackupReplicationOperator();
        RemoteBucket remote = RemoteBucket.builder().bucketName("dst-bucket").build();
        String ruleId = operator.getBackupReplicationRule(source, remote).get().getReplicationRuleID();
        operator.addRemoteBackupReplication(source, List.of("p1/"), remote);
        // Adding a prefix keeps the existing whole-bucket rule, shown by its unchanged rule id,
        // and p1/ counts as done under it.
        assertEquals(ruleId, operator.getBackupReplicationRule(source, remote).get().getReplicationRuleID());
        assertTrue(operator.isBackupReplicateDone(source, List.of("p1/"), remote));

        RemoteBucket missing = RemoteBucket.builder().bucketName("missing-bucket").build();
        // An unknown target bucket makes adding a rule throw, and a missing source bucket makes
        // the delete throw.
        assertThrows(Exception.class, () -> operator.addRemoteBackupReplication(source, List.of("p1/"), missing));
        BackupStorageConnectInfo gone = BackupStorageConnectInfo.oss("oss://gone", oss.endpoint(), "ak", "sk", "gone");
        assertThrows(RuntimeException.class, () -> operator.deleteReplicationRuleIfExist(gone, remote));
    }

    @Test
    void cancelsRunningAndWaitingTasks() throws Exception {
        SemaphoreBackupReplicateScheduler scheduler = BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, target);
        BackupReplicateTask running = task(3L, List.of("p1/"));
        BackupReplicateTask waiting = task(4L, List.of("p2/"));
        BackupReplicateTask next = task(5L, List.of("p3/"));
        Future<BackupReplicateTask> runningResult;
        CompletableFuture<Future<BackupReplicateTask>> waitingResult;
        // holding the stand-in keeps the running task at its first request
        synchronized (oss) {
            runningResult = scheduler.addTask(running);
            // addTask runs on a pool thread, so the test thread goes on whether or not the call
            // returns at once; the nested future carries the task's own Future.
            waitingResult = CompletableFuture.supplyAsync(() -> scheduler.addTask(waiting));
            // The test polls until the scheduler lists the waiting task by name, so that the
            // cancel below finds it.
            while (!scheduler.getAllTask().containsKey(waiting.getTaskName())) {
                Thread.sleep(10);
            }
            assertTrue(scheduler.cancel(running.getTaskName()));
            assertTrue(scheduler.cancel(waiting.getTaskName()));
        }
        // Both tasks end CANCELED once the monitor is released.
        assertEquals(BackupReplicateTaskStatus.CANCELED, runningResult.get(60, TimeUnit.SECONDS).getStatus());
        assertEquals(BackupReplicateTaskStatus.CANCELED, waitingResult.get(60, TimeUnit.SECONDS).get(60, TimeUnit.SECONDS).getStatus());
        // After the two cancels the scheduler still runs new work. Only p3/c reaches the target,
        // so the cancelled tasks copied nothing.
        assertEquals(BackupReplicateTaskStatus.SUCCESS, scheduler.addTask(next).get(60, TimeUnit.SECONDS).getStatus());
        assertEquals(List.of("p3/c"), oss.keys("dst-bucket"));
        // Cancelling a task that has already finished returns false.
        assertTrue(!scheduler.cancel(next.getTaskName()));
    }

    @Test
    void refusesOtherStorageTypesAndSplitsBatches() {
        BackupStorageConnectInfo file = BackupStorageConnectInfo.nfs("file:///backup");
        // NFS storage is refused both on its own and when paired with an OSS source.
        assertThrows(RuntimeException.class, () -> BackupReplicationSchedulerFactory.startSemaphoreScheduler(file, file));
        assertThrows(RuntimeException.class, () -> BackupReplicationSchedulerFactory.startSemaphoreScheduler(source, file));

        // Built without the factory and never started, because only the batch splitting is checked
        // here.
        SemaphoreBackupReplicateScheduler scheduler = new SemaphoreBackupReplicateScheduler(new OSSBackupReplicationOperator());
        BackupReplicateTask five = task(6L, List.of("a", "b", "c", "d", "e"));
        // Five prefixes in batches of 2 give [a, b], [c, d], [e]. A batch size of 0 puts them all
        // in one batch, and a null prefix list gives no batches.
        assertEquals(List.of(List.of("a", "b"), List.of("c", "d"), List.of("e")), scheduler.splitToPieces(five));
        five.setBatchTaskSize(0);
        assertEquals(List.of(List.of("a", "b", "c", "d", "e")), scheduler.splitToPieces(five));
        assertEquals(List.of(), scheduler.splitToPieces(task(7L, null)));
    }
}
