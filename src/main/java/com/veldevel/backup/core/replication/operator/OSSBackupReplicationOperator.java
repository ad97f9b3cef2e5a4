/*
 * Manages OSS replication rules from a backup's local bucket to a remote bucket, opening a fresh
 * OssClientWrapper from the local connection info for each remote step. addRemoteBackupReplication
 * looks up the first rule targeting the remote bucket and returns if it already covers the
 * requested prefixes. Otherwise it deletes that rule, waits until it is no longer listed, adds one
 * rule with the merged prefixes and checks coverage again. isBackupReplicateDone finds the
 * covering rule and reads its historical-object progress. The existence checks and the delete all
 * rely on the same lookup by target bucket name.
 */
package com.veldevel.backup.core.replication.operator;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AddBucketReplicationRequest;
import com.aliyun.oss.model.BucketReplicationProgress;
import com.aliyun.oss.model.ReplicationRule;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.model.OssClientWrapper;
import com.veldevel.backup.core.replication.model.RemoteBucket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
public class OSSBackupReplicationOperator extends AbstractBackupReplicationOperator {

    /**
     * Polls while the callable returns false, waiting 10 seconds between tries and giving up after
     * 720 minutes (12 hours), at which point call throws instead of returning; an exception from
     * the callable also ends polling. Only deleteReplication uses it.
     */
    private final Retryer<Boolean> RETRYER = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .withWaitStrategy(WaitStrategies.fixedWait(10, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(720, TimeUnit.MINUTES))
            .build();

    /**
     * The inherited storageType getter reports OSS for every instance of this class.
     */
    public OSSBackupReplicationOperator(){
        this.storageType =BackupStorageType.BACKUP_STORAGE_OSS;
    }

    /**
     * Ensures a rule from the local bucket to the remote bucket covers prefixList, throwing when
     * it cannot; if no rule exists and prefixList is null or empty, a rule with no prefix list is
     * added.
     */
    @Override
    public void addRemoteBackupReplication(BackupStorageConnectInfo localBackupConnectInfo, List<String> prefixList, RemoteBucket remoteBackupBucket) throws Exception {
        Optional<ReplicationRule> ruleOptional = getBackupReplicationRule(localBackupConnectInfo, remoteBackupBucket);
        if (ruleOptional.isPresent()) {
            // rule exists
            ReplicationRule rule = ruleOptional.get();
            // Returns without looking at the rule's own prefixes, so a rule limited to ["a/"]
            // still satisfies an empty request.
            if (CollectionUtils.isEmpty(prefixList)) {
                log.info("rule exists! ruleId={}, ruleTargetBucketName={}, rulePrefixList={}", rule.getReplicationRuleID(), rule.getTargetBucketName(), rule.getObjectPrefixList());
                return;
            }
            // A rule without a prefix list replicates every object, so it covers any request.
            if (CollectionUtils.isEmpty(rule.getObjectPrefixList()) ||
                    new HashSet<>(rule.getObjectPrefixList()).containsAll(prefixList)) {
                log.info("rule exists! ruleId={}, ruleTargetBucketName={}, rulePrefixList={}, prefixList={}",
                        rule.getReplicationRuleID(), rule.getTargetBucketName(), rule.getObjectPrefixList(), prefixList);
                return;
            }
        } 
        // rule doesn't exist or rule.prefixList doesn't contain prefixList
        Set<String> newPrefixList = new HashSet<>();
        // The set drops duplicates: an old rule with ["a/"] and a request for ["a/","b/"] yield
        // {"a/","b/"}, sent to OSS in the set's iteration order.
        try {
            // A rule present here means prefixList is non-empty and not covered, because both
            // other cases returned above; the old rule is deleted first, and deleteReplication
            // blocks until it is gone before the new rule is added.
            if (ruleOptional.isPresent()) {
                // rule exists and is replaced by one with the merged prefixList
                List<String> oldPrefixList = new ArrayList<>();
                if (!CollectionUtils.isEmpty(ruleOptional.get().getObjectPrefixList())) {
                    oldPrefixList.addAll(ruleOptional.get().getObjectPrefixList());
                }
                newPrefixList.addAll(oldPrefixList);
                deleteReplication(localBackupConnectInfo, ruleOptional.get().getReplicationRuleID());
            }
            if (CollectionUtils.isNotEmpty(prefixList)) {
                newPrefixList.addAll(prefixList);
            }
            // addReplication and deleteReplication log their own failures and rethrow them to the
            // catch below.
            addReplication(localBackupConnectInfo, remoteBackupBucket, new ArrayList<>(newPrefixList));
        } catch (Exception e) {
            // If the add fails after the delete finished, no rule to the remote bucket is left in
            // place, and the message shows the merged prefixes that were being sent.
            throw new Exception(String.format(
                    "addRemoteBackupReplication failed, localBackup=%s, remoteBackup=%s, newPrefixList=%s",
                    localBackupConnectInfo.toStringAfterDesensitized(),
                    remoteBackupBucket, newPrefixList), e);
        }
        // check if rule added successfully
        Optional<ReplicationRule> matchRuleOptional = getBackupReplicationRuleWithPrefix(localBackupConnectInfo, prefixList, remoteBackupBucket);
        // A null id means no rule covering prefixList was found, which is thrown.
        log.info("rule={}", matchRuleOptional.map(ReplicationRule::getReplicationRuleID).orElse(null));
        // The check lists the rules from OSS again, so it reflects what OSS holds after the add
        // rather than the request just sent.
        if (!matchRuleOptional.isPresent()) {
            throw new Exception(String.format("addRemoteBackupReplication failed, no rule covers prefixList=%s, localBackup=%s, remoteBackup=%s",
                    prefixList, localBackupConnectInfo.toStringAfterDesensitized(), remoteBackupBucket));
        }
    }

    /**
     * Returns false when no rule covers prefixList, and true only when the historical-object
     * progress equals exactly 1; a progress of 0.99 gives false.
     */
    @Override
    public boolean isBackupReplicateDone(BackupStorageConnectInfo localBackupConnectInfo, List<String> prefixList, RemoteBucket remoteBucket) throws Exception {
        BucketReplicationProgress backupReplicationProgress = getBackupReplicationProgress(localBackupConnectInfo, prefixList, remoteBucket);
        // ObjectUtils.isEmpty is true for null, which getBackupReplicationProgress returns when no
        // covering rule is found.
        if (ObjectUtils.isEmpty(backupReplicationProgress)) {
            log.warn("replicate rule is empty from {} to {} with prefixList {}",
                    localBackupConnectInfo.getBucket(), remoteBucket.getBucketName(), prefixList);
            return  false;
        }
        log.info("ruleId={}, historicalObjectProgress={}", backupReplicationProgress.getReplicationRuleID(),
                backupReplicationProgress.getHistoricalObjectProgress());
        return  backupReplicationProgress.getHistoricalObjectProgress() == 1F;
    }

    /**
     * Finds the covering rule with the same matching the add check uses, then asks OSS for that
     * rule's progress by its id; returns null rather than throwing when no rule matches, and logs
     * and rethrows client failures.
     */
    public BucketReplicationProgress getBackupReplicationProgress(BackupStorageConnectInfo localBackupConnectInfo, List<String> prefixList, RemoteBucket remoteBucket) throws Exception {
        Optional<ReplicationRule> matchRuleOptional = getBackupReplicationRuleWithPrefix(localBackupConnectInfo, prefixList, remoteBucket);
        if (!matchRuleOptional.isPresent()) {
            return null;
        }
        try (OssClientWrapper localOssClientWrapper = new OssClientWrapper(localBackupConnectInfo)) {
            return localOssClientWrapper.getOssClient().getBucketReplicationProgress(localBackupConnectInfo.getBucket(), matchRuleOptional.get().getReplicationRuleID());
        } catch (Exception e) {
            log.error("getBackupReplicationProgress failed, localBackup={}, remoteBackup={}", localBackupConnectInfo.toStringAfterDesensitized(), remoteBucket, e);
            throw e;
        }
    }

    /**
     * Lists every replication rule on the local bucket and returns the first whose target bucket
     * name equals the remote bucket's, so further rules to the same target are ignored. A bucket
     * with no replication configuration, reported as NoSuchReplicationConfiguration, yields empty;
     * any other failure is logged and rethrown.
     */
    public Optional<ReplicationRule> getBackupReplicationRule(BackupStorageConnectInfo localBackupReplicationConnectInfo, RemoteBucket remoteBackupBucket) throws Exception {
        try (OssClientWrapper localOssClientWrapper = new OssClientWrapper(localBackupReplicationConnectInfo)) {
            List<ReplicationRule> replicationRules = localOssClientWrapper.getOssClient().getBucketReplication(localBackupReplicationConnectInfo.getBucket());
            return replicationRules.stream().filter(rule -> StringUtils.equals(rule.getTargetBucketName(), remoteBackupBucket.getBucketName())).findFirst();
        } catch (OSSException e) {
            log.warn("getBucketReplication failed! localBackup={}, remoteBackup={}, errorCode={}", localBackupReplicationConnectInfo.toStringAfterDesensitized(), remoteBackupBucket, e.getErrorCode());
            if (StringUtils.equals(e.getErrorCode(), "NoSuchReplicationConfiguration")) {
                return Optional.empty();
            } else {
                log.error("getBackupReplicationRule failed, localBackup={}, remoteBackup={}", localBackupReplicationConnectInfo.toStringAfterDesensitized(), remoteBackupBucket, e);
                throw e;
            }
        } catch (Exception e) {
            log.error("getBackupReplicationRule failed, localBackup={}, remoteBackup={}", localBackupReplicationConnectInfo.toStringAfterDesensitized(), remoteBackupBucket, e);
            throw e;
        }
    }

    /**
     * Returns the rule to the remote bucket only when it covers prefixList; for example a rule
     * with ["a/","b/"] matches a request for ["a/"], while a request for ["c/"] gives empty.
     */
    public Optional<ReplicationRule> getBackupReplicationRuleWithPrefix(BackupStorageConnectInfo localBackupReplicationConnectInfo, List<String> prefixList, RemoteBucket remoteBackupBucket) throws Exception {
        Optional<ReplicationRule> ruleOptional = getBackupReplicationRule(localBackupReplicationConnectInfo, remoteBackupBucket);
        // An empty prefixList matches any rule to the target bucket, and a rule without a prefix
        // list matches any prefixList.
        if (CollectionUtils.isEmpty(prefixList)) {
            return ruleOptional;
        } else {
            if (ruleOptional.isPresent() &&
                    (CollectionUtils.isEmpty(ruleOptional.get().getObjectPrefixList()) ||
                    new HashSet<>(ruleOptional.get().getObjectPrefixList()).containsAll(prefixList))) {
                return ruleOptional;
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Having no rule is not an error here; any failure, including the deletion wait running out
     * its 720 minutes, is rethrown as a RuntimeException, so callers need not declare a checked
     * exception.
     */
    @Override
    public void deleteReplicationRuleIfExist(BackupStorageConnectInfo localBackupConnectInfo, RemoteBucket remoteBackupBucket) {
        try {
            Optional<ReplicationRule> ruleOptional = getBackupReplicationRule(localBackupConnectInfo, remoteBackupBucket);
            // Only the first rule to the target bucket is deleted; lookup and delete failures are
            // logged and thrown.
            if (ruleOptional.isPresent()) {
                deleteReplication(localBackupConnectInfo, ruleOptional.get().getReplicationRuleID());
            }
        } catch (Exception e) {
            log.error("can't get replication rule from [{}] to [{}]", localBackupConnectInfo.getBucket(), remoteBackupBucket.getBucketName(), e);
            throw new RuntimeException(String.format("Unable to delete replication rule between [%s] and [%s]",
                    localBackupConnectInfo.getBucket(), remoteBackupBucket.getBucketName()), e);
        }
    }

    /**
     * True when any rule from the source bucket targets the remote bucket, whatever its prefixes;
     * lookup failures become a RuntimeException whose message names both buckets.
     */
    @Override
    public boolean existReplicationRule(BackupStorageConnectInfo sourceConnectInfo, RemoteBucket remoteBucket) {
        try {
            Optional<ReplicationRule> ruleOptional = getBackupReplicationRule(sourceConnectInfo, remoteBucket);
            return ruleOptional.isPresent();
        } catch (Exception e) {
            throw new RuntimeException(String.format("Unable to determine whether there are exist replication rule " +
                            "between [%s] and [%s]",
                    sourceConnectInfo.getBucket(), remoteBucket.getBucketName()));
        }
    }

    /**
     * Delegates to existReplicationRule but turns any failure into true, so a check that cannot
     * reach OSS reports a rule as present.
     */
    @Override
    public boolean existReplicateRule(BackupStorageConnectInfo sourceConnectInfo, RemoteBucket remoteBucket) {
        try {
            return existReplicationRule(sourceConnectInfo, remoteBucket);
        } catch (Exception e) {
            log.warn("replicate task pre check failed");
            return true;
        }
    }

    /**
     * Sends one add request from the local bucket with historical replication enabled, using the
     * merged prefix list built by addRemoteBackupReplication; the client wrapper is closed whether
     * the request succeeds or fails.
     */
    private void  addReplication(BackupStorageConnectInfo localBackupConnectInfo, RemoteBucket remoteBucket, List<String> prefixList) throws Exception {
        try (OssClientWrapper localOssClientWrapper = new OssClientWrapper(localBackupConnectInfo)) {
            AddBucketReplicationRequest addRequest = new AddBucketReplicationRequest(localBackupConnectInfo.getBucket());
            // replicate history objects and new objects
            addRequest.setEnableHistoricalObjectReplication(true);
            // target bucket
            addRequest.setTargetBucketName(remoteBucket.getBucketName());
            // prefix list could be empty
            if (CollectionUtils.isNotEmpty(prefixList)) {
                addRequest.setObjectPrefixList(prefixList);
            }
            // A target in another cloud needs both the cloud name and the cloud location; if
            // either is empty, for example cloudName set but cloudLocation empty, the plain bucket
            // location is sent instead.
            if (StringUtils.isNotEmpty(remoteBucket.getCloudName()) && StringUtils.isNotEmpty(remoteBucket.getCloudLocation())) {
                addRequest.setTargetCloud(remoteBucket.getCloudName());
                addRequest.setTargetCloudLocation(remoteBucket.getCloudLocation());
                log.info("addReplication, targetCloudName={}, targetCloudLocation={}", remoteBucket.getCloudName(), remoteBucket.getCloudLocation());
            } else {
                addRequest.setTargetBucketLocation(remoteBucket.getLocation());
            }
            localOssClientWrapper.getOssClient().addBucketReplication(addRequest);
            log.info("addReplication successfully, localBackup={}, remoteBackup={}, prefixList={}", localBackupConnectInfo.toStringAfterDesensitized(), remoteBucket, prefixList);
        } catch (Exception e) {
            log.error("addReplication failed, localBackup={}, remoteBucket={}, prefixList={}", localBackupConnectInfo.toStringAfterDesensitized(), remoteBucket, prefixList, e);
            throw e;
        }
    }

    /**
     * Deletes the rule by id, then polls with RETRYER until a fresh listing no longer shows that
     * id, so the caller's following add does not run while the old rule is still listed; the
     * wrapper stays open across all polls.
     */
    private void deleteReplication(BackupStorageConnectInfo localBackupConnectInfo, String ruleId) throws Exception {
        try (OssClientWrapper localOssClientWrapper = new OssClientWrapper(localBackupConnectInfo)) {
            localOssClientWrapper.getOssClient().deleteBucketReplication(localBackupConnectInfo.getBucket(), ruleId);
            // wait until the rule is no longer listed
            RETRYER.call(() -> {
                // Any OSSException other than NoSuchReplicationConfiguration is thrown, and ends the
                // wait.
                List<ReplicationRule> rules = new ArrayList<>();
                try {
                    rules = localOssClientWrapper.getOssClient().getBucketReplication(localBackupConnectInfo.getBucket());
                } catch (OSSException e) {
                    log.warn("getBucketReplication failed!", e);
                    // A bucket with no replication configuration has no rules left, which counts
                    // as the rule being gone.
                    if (StringUtils.equals(e.getErrorCode(), "NoSuchReplicationConfiguration")) {
                        log.warn("ruleId={} is not existed.", ruleId);
                        return true;
                    }
                    throw e;
                }
                Optional<ReplicationRule> ruleOptional = rules.stream().filter(rule -> StringUtils.equals(rule.getReplicationRuleID(), ruleId)).findFirst();
                // True stops polling; false makes RETRYER list the rules again after 10 seconds.
                return !ruleOptional.isPresent();
            });
            log.info("deleteRemoteBackupReplication successfully, localBackup={}, ruleId={}", localBackupConnectInfo.toStringAfterDesensitized(), ruleId);
        } catch (Exception e) {
            log.error("deleteReplication failed, localBackup={}, ruleId={}", localBackupConnectInfo.toStringAfterDesensitized(), ruleId, e);
            throw e;
        }
    }

}
