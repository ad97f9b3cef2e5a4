/*
 * Holds one data-backup task record as a mutable value object: the tenant and backup-set
 * identifiers, the backup destination, the data and snapshot versions, start, end and check times,
 * partition counts, progress text, status and output bytes. Instances come either from the
 * constructors or from the nested builder, which collects values through chained setters and
 * passes them to the all-args constructor in build(). All numeric fields are wrapper types, so a
 * field that was never set stays null rather than zero.
 */
package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObDataBackupTask {

    /**
     * 集群的轮次标识
     */
    private Long incarnation;
    /**
     * 租户标识
     */
    private Long tenantId;
    /**
     * 备份的集群 DATA 的备份数据集标识
     */
    private Long backupSetId;
    /**
     * 备份的集群 DATA 的备份数据集类型
     */
    private String backupType;
    /**
     * 备份的集群 DATA 的备份任务备份路径
     */
    @ToString.Exclude
    private String backupDest;
    /**
     * 备份的集群 DATA 的备份任务备份的数据版本号
     */
    private Long backupDataVersion;
    /**
     * 备份的集群 DATA 的备份任务备份的数据快照版本时间戳
     */
    private Timestamp snapshotVersionTime;
    /**
     * 备份的集群 DATA 的备份任务开始时间
     */
    private Timestamp startTime;
    /**
     * 备份的集群 DATA 的备份任务结束时间
     */
    private Timestamp endTime;
    /**
     * 备份的数据的分区总数量
     */
    private Long partitionCount;
    /**
     * 备份的数据的已经完成的分区总数量
     */
    private Long finishPartitionCount;
    /**
     * 备份的集群 DATA 数据备份的当前进度
     * e.g. 20%||8/x
     */
    private String dataProgress;
    /**
     * 备份的集群 DATA 数据备份任务状态（含失败、成功等）
     */
    private String status;
    /**
     * 本备份任务的最近一次检查时间
     */
    private Timestamp checkTime;
    /**
     * This field and the next carry no documentation of their own. They are set and read like the
     * others and go through the builder unchanged.
     */
    private String backupLevel;
    private String description;
    /**
     * 备份的集群 DATA 的备份任务备注
     */
    private String comment;
    /**
     * 备份的集群 DATA 的输出字节数量
     */
    private Long outputBytes;

    /**
     * Returns a new, empty builder on each call, so state set on one builder never reaches
     * another.
     */
    public static ObDataBackupTaskBuilder builder() {
        return new ObDataBackupTaskBuilder();
    }

    /**
     * Holds its own copy of every field of the outer class. The values reach a new task only when
     * build() is called.
     */
    public static class ObDataBackupTaskBuilder {
        private Long incarnation;
        private Long tenantId;
        private Long backupSetId;
        private String backupType;
        private String backupDest;
        private Long backupDataVersion;
        private Timestamp snapshotVersionTime;
        private Timestamp startTime;
        private Timestamp endTime;
        private Long partitionCount;
        private Long finishPartitionCount;
        private String dataProgress;
        private String status;
        private Timestamp checkTime;
        private String backupLevel;
        private String description;
        private String comment;
        private Long outputBytes;

        /**
         * Package-private, so code outside this package has to go through the static builder()
         * method.
         */
        ObDataBackupTaskBuilder() {
        }

        /**
         * Each setter stores its argument as given, null included, and returns the same builder so
         * calls can be chained. Calling a setter twice keeps only the last value.
         */
        public ObDataBackupTaskBuilder incarnation(Long incarnation) {
            this.incarnation = incarnation;
            return this;
        }

        public ObDataBackupTaskBuilder tenantId(Long tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public ObDataBackupTaskBuilder backupSetId(Long backupSetId) {
            this.backupSetId = backupSetId;
            return this;
        }

        public ObDataBackupTaskBuilder backupType(String backupType) {
            this.backupType = backupType;
            return this;
        }

        public ObDataBackupTaskBuilder backupDest(String backupDest) {
            this.backupDest = backupDest;
            return this;
        }

        public ObDataBackupTaskBuilder backupDataVersion(Long backupDataVersion) {
            this.backupDataVersion = backupDataVersion;
            return this;
        }

        public ObDataBackupTaskBuilder snapshotVersionTime(Timestamp snapshotVersionTime) {
            this.snapshotVersionTime = snapshotVersionTime;
            return this;
        }

        public ObDataBackupTaskBuilder startTime(Timestamp startTime) {
            this.startTime = startTime;
            return this;
        }

        public ObDataBackupTaskBuilder endTime(Timestamp endTime) {
            this.endTime = endTime;
            return this;
        }

        public ObDataBackupTaskBuilder partitionCount(Long partitionCount) {
            this.partitionCount = partitionCount;
            return this;
        }

        /**
         * Stored independently of partitionCount; the builder does not check that the finished
         * count is within the total.
         */
        public ObDataBackupTaskBuilder finishPartitionCount(Long finishPartitionCount) {
            this.finishPartitionCount = finishPartitionCount;
            return this;
        }

        /**
         * Free text, as in the field's own example; nothing here parses or checks its format.
         */
        public ObDataBackupTaskBuilder dataProgress(String dataProgress) {
            this.dataProgress = dataProgress;
            return this;
        }

        public ObDataBackupTaskBuilder status(String status) {
            this.status = status;
            return this;
        }

        public ObDataBackupTaskBuilder checkTime(Timestamp checkTime) {
            this.checkTime = checkTime;
            return this;
        }

        public ObDataBackupTaskBuilder backupLevel(String backupLevel) {
            this.backupLevel = backupLevel;
            return this;
        }

        public ObDataBackupTaskBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ObDataBackupTaskBuilder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public ObDataBackupTaskBuilder outputBytes(Long outputBytes) {
            this.outputBytes = outputBytes;
            return this;
        }

        /**
         * Passes the fields positionally, so this argument order has to match the field order of
         * the outer class. Swapping two same-typed arguments, such as tenantId and backupSetId,
         * would still compile but would store each value in the other's field. The builder is not
         * reset, so calling build() twice yields two separate tasks with equal values.
         */
        public ObDataBackupTask build() {
            return new ObDataBackupTask(incarnation, tenantId, backupSetId, backupType, backupDest, backupDataVersion, snapshotVersionTime, startTime, endTime, partitionCount, finishPartitionCount, dataProgress, status, checkTime, backupLevel, description, comment, outputBytes);
        }

        @Override
        public String toString() {
            // Lists every builder field by name with its current value; unset fields print as
            // null.
            return "ObDataBackupTask.ObDataBackupTaskBuilder(incarnation=" + this.incarnation + ", tenantId=" + this.tenantId + ", backupSetId=" + this.backupSetId + ", backupType=" + this.backupType + ", backupDest=" + this.backupDest + ", backupDataVersion=" + this.backupDataVersion + ", snapshotVersionTime=" + this.snapshotVersionTime + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", partitionCount=" + this.partitionCount + ", finishPartitionCount=" + this.finishPartitionCount + ", dataProgress=" + this.dataProgress + ", status=" + this.status + ", checkTime=" + this.checkTime + ", backupLevel=" + this.backupLevel + ", description=" + this.description + ", comment=" + this.comment + ", outputBytes=" + this.outputBytes + ")";
        }
    }
}
