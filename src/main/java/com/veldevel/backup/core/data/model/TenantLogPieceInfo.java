/*
 * Describes one log backup piece of a tenant: its round, piece id, creation date, start and
 * checkpoint timestamps, and status strings. Instances come from three places: the from factory,
 * which reads a CompoundRecordValue whose round and piece ids sit under a nested key object; the
 * builder; or the all-args constructor. getPieceName joins round, piece and date into one name.
 * equals and hashCode use all seven fields, and the nested builder only gathers values and passes
 * them to the all-args constructor in build.
 */
package com.veldevel.backup.core.data.model;

public class TenantLogPieceInfo {
    private Long roundId;

    private Long pieceId;

    private String createDate;

    private Long startTs;

    private Long checkpointTs;

    /**
     * status and fileStatus hold the _str text columns of the record as they are, not numeric
     * codes.
     */
    private String status;

    private String fileStatus;

    /**
     * Fills a new instance through its setters in the order shown and returns it; it reads nothing
     * else from the record.
     */
    public static TenantLogPieceInfo from(DumpedInfoFile.CompoundRecordValue map) {
        TenantLogPieceInfo pieceInfo = new TenantLogPieceInfo();
        // The ids are parsed with Long.valueOf, which throws NumberFormatException when the nested
        // value is null or not a decimal long, so a malformed key fails the whole conversion.
        pieceInfo.setRoundId(Long.valueOf(map.nullSafeGetNested("key", "round_id")));
        pieceInfo.setPieceId(Long.valueOf(map.nullSafeGetNested("key", "backup_piece_id")));
        pieceInfo.setCreateDate(map.nullSafeGet("create_date"));
        // The timestamps go through nullSafeGetLong, unlike the two ids, which are parsed here
        // directly.
        pieceInfo.setStartTs(map.nullSafeGetLong("start_ts"));
        pieceInfo.setCheckpointTs(map.nullSafeGetLong("checkpoint_ts"));
        pieceInfo.setStatus(map.nullSafeGet("status_str"));
        pieceInfo.setFileStatus(map.nullSafeGet("file_status_str"));
        return pieceInfo;
    }

    /**
     * Joins round, piece and createDate with underscores. For example, roundId 3, pieceId 12 and
     * createDate abc give "3_12_abc"; a null field prints as "null", as in "null_12_abc".
     */
    public String getPieceName() {
        return roundId + "_" + pieceId + "_" + createDate;
    }

    /**
     * The builder's build uses this all-args constructor; it stores each argument as given, with
     * no checks.
     */
    public TenantLogPieceInfo(Long roundId, Long pieceId, String createDate, Long startTs, Long checkpointTs, String status, String fileStatus) {
        this.roundId = roundId;
        this.pieceId = pieceId;
        this.createDate = createDate;
        this.startTs = startTs;
        this.checkpointTs = checkpointTs;
        this.status = status;
        this.fileStatus = fileStatus;
    }

    /**
     * Starts an empty builder; any field not set on it stays null in the built object.
     */
    public static TenantLogPieceInfoBuilder builder() {
        return new TenantLogPieceInfoBuilder();
    }

    public Long getRoundId() {
        return this.roundId;
    }

    public Long getPieceId() {
        return this.pieceId;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public Long getStartTs() {
        return this.startTs;
    }

    public Long getCheckpointTs() {
        return this.checkpointTs;
    }

    public String getStatus() {
        return this.status;
    }

    public String getFileStatus() {
        return this.fileStatus;
    }

    public void setRoundId(Long roundId) {
        this.roundId = roundId;
    }

    public void setPieceId(Long pieceId) {
        this.pieceId = pieceId;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setStartTs(Long startTs) {
        this.startTs = startTs;
    }

    public void setCheckpointTs(Long checkpointTs) {
        this.checkpointTs = checkpointTs;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    /**
     * Checks the ids and timestamps before the strings and stops at the first mismatch. Nulls
     * match only nulls, and the reverse canEqual call keeps the result symmetric for subclasses.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TenantLogPieceInfo)) return false;
        final TenantLogPieceInfo other = (TenantLogPieceInfo) o;
        if (!other.canEqual(this)) return false;
        final Object this$roundId = this.getRoundId();
        final Object other$roundId = other.getRoundId();
        if (this$roundId == null ? other$roundId != null : !this$roundId.equals(other$roundId)) return false;
        final Object this$pieceId = this.getPieceId();
        final Object other$pieceId = other.getPieceId();
        if (this$pieceId == null ? other$pieceId != null : !this$pieceId.equals(other$pieceId)) return false;
        final Object this$startTs = this.getStartTs();
        final Object other$startTs = other.getStartTs();
        if (this$startTs == null ? other$startTs != null : !this$startTs.equals(other$startTs)) return false;
        final Object this$checkpointTs = this.getCheckpointTs();
        final Object other$checkpointTs = other.getCheckpointTs();
        if (this$checkpointTs == null ? other$checkpointTs != null : !this$checkpointTs.equals(other$checkpointTs))
            return false;
        final Object this$createDate = this.getCreateDate();
        final Object other$createDate = other.getCreateDate();
        if (this$createDate == null ? other$createDate != null : !this$createDate.equals(other$createDate))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$fileStatus = this.getFileStatus();
        final Object other$fileStatus = other.getFileStatus();
        if (this$fileStatus == null ? other$fileStatus != null : !this$fileStatus.equals(other$fileStatus))
            return false;
        return true;
    }

    /**
     * A subclass that overrides this to require its own type keeps equals symmetric with the base
     * class.
     */
    protected boolean canEqual(final Object other) {return other instanceof TenantLogPieceInfo;}

    /**
     * Uses the same 59 and 43 scheme as equals' field order, but with createDate after the
     * timestamps. For example, roundId 1 and pieceId 2 with the rest null give 1 * 59 + 1 = 60,
     * then 60 * 59 + 2 = 3542, then 3542 * 59 + 43 = 209021 for startTs, and so on; overflow
     * wraps.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $roundId = this.getRoundId();
        result = result * PRIME + ($roundId == null ? 43 : $roundId.hashCode());
        final Object $pieceId = this.getPieceId();
        result = result * PRIME + ($pieceId == null ? 43 : $pieceId.hashCode());
        final Object $startTs = this.getStartTs();
        result = result * PRIME + ($startTs == null ? 43 : $startTs.hashCode());
        final Object $checkpointTs = this.getCheckpointTs();
        result = result * PRIME + ($checkpointTs == null ? 43 : $checkpointTs.hashCode());
        final Object $createDate = this.getCreateDate();
        result = result * PRIME + ($createDate == null ? 43 : $createDate.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $fileStatus = this.getFileStatus();
        result = result * PRIME + ($fileStatus == null ? 43 : $fileStatus.hashCode());
        return result;
    }

    public String toString() {
        return "TenantLogPieceInfo(roundId=" + this.getRoundId() + ", pieceId=" + this.getPieceId() + ", createDate=" + this.getCreateDate() + ", startTs=" + this.getStartTs() + ", checkpointTs=" + this.getCheckpointTs() + ", status=" + this.getStatus() + ", fileStatus=" + this.getFileStatus() + ")";
    }

    /**
     * Leaves every field null so the from factory can fill them through setters.
     */
    public TenantLogPieceInfo() {
    }

    /**
     * Holds the pending values in its own fields, and each setter returns this for chaining. build
     * can be called more than once, and each call makes a new instance from the current values.
     */
    public static class TenantLogPieceInfoBuilder {
        private Long roundId;
        private Long pieceId;
        private String createDate;
        private Long startTs;
        private Long checkpointTs;
        private String status;
        private String fileStatus;

        /**
         * Package-private, so code outside the package obtains a builder through
         * TenantLogPieceInfo.builder().
         */
        TenantLogPieceInfoBuilder() {
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder roundId(Long roundId) {
            this.roundId = roundId;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder pieceId(Long pieceId) {
            this.pieceId = pieceId;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder createDate(String createDate) {
            this.createDate = createDate;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder startTs(Long startTs) {
            this.startTs = startTs;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder checkpointTs(Long checkpointTs) {
            this.checkpointTs = checkpointTs;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder status(String status) {
            this.status = status;
            return this;
        }

        public TenantLogPieceInfo.TenantLogPieceInfoBuilder fileStatus(String fileStatus) {
            this.fileStatus = fileStatus;
            return this;
        }

        /**
         * Passes the pending values in constructor order; the builder keeps them after building.
         */
        public TenantLogPieceInfo build() {
            return new TenantLogPieceInfo(this.roundId, this.pieceId, this.createDate, this.startTs, this.checkpointTs, this.status, this.fileStatus);
        }

        /**
         * Shows the builder's pending values, not a built instance.
         */
        public String toString() {
            return "TenantLogPieceInfo.TenantLogPieceInfoBuilder(roundId=" + this.roundId + ", pieceId=" + this.pieceId + ", createDate=" + this.createDate + ", startTs=" + this.startTs + ", checkpointTs=" + this.checkpointTs + ", status=" + this.status + ", fileStatus=" + this.fileStatus + ")";
        }
    }
}
