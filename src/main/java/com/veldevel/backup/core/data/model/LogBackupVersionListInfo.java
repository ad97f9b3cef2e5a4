/*
 * Holds backup time intervals in a map sorted by key, where logical log files sit under their file
 * id and physical rounds sit under the negated round number. The text constructor reads one index
 * line per file, pulls out the file id and its min and max transaction timestamps, and adds each
 * as a logical interval. Lines are handled in order, because adding a file looks up the already
 * stored file one id lower to close a small time gap. Callers can then add physical intervals,
 * narrow the set with a time scope, or replace invalid physical start times.
 */
package com.veldevel.backup.core.data.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.model.TimeScope;
import com.veldevel.backup.core.utils.TimeUtils;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because the map is a TreeMap, physical entries under negative keys always sort before logical
 * entries whose ids are zero or more.
 */
public class LogBackupVersionListInfo extends TreeMap<Long, LogBackupTimeInterval> {

    private static final Logger log = LoggerFactory.getLogger(LogBackupVersionListInfo.class);

    private static final String MIN_TRANS_TS = "min_trans_ts";
    private static final String MAX_TRANS_TS = "max_trans_ts";

    public LogBackupVersionListInfo(String fileContent, int logicalLogMetaThresholdSeconds) {

        // The alternation matches a lone \r before it tries \r\n, so Windows line endings leave
        // empty strings between lines; the isEmpty check below skips them.
        String[] indexList = fileContent.split("\r|\n|\r\n");
        for (String index : indexList) {
            if (StringUtils.isEmpty(index)) {
                continue;
            }
            // the file id is the part before the first ':'
            Long fileId = Long.valueOf(index.substring(0, index.indexOf(":")));

            // If a key is missing, its timestamp stays -1; with both missing, -1 <= -1 passes
            // isValid and the interval is stored with -1 bounds.
            long minTimestamp = -1;
            long maxTimestamp = -1;
            String[] split = index.split(":");
            // each timestamp follows its key as the next ':'-separated part
            for (int i = 0; i < split.length; i++) {
                if (MIN_TRANS_TS.equals(split[i])) {
                    if (i + 1 < split.length) {
                        minTimestamp = Long.parseLong(split[i + 1]);
                    } else {
                        log.error("invalid index part: {}", split[i]);
                        // A key that ends the line has no value after it, so the whole parse fails
                        // rather than skipping that line.
                        throw new RuntimeException("Parsing the backup file failed caused by invalid index part");
                    }
                }

                if (MAX_TRANS_TS.equals(split[i])) {
                    if (i + 1 < split.length) {
                        maxTimestamp = Long.parseLong(split[i + 1]);
                    } else {
                        log.error("invalid index part: {}", split[i]);
                        throw new RuntimeException("Parsing the backup file failed caused by invalid index part");
                    }
                }
            }

            addLogicalInterval(fileId, minTimestamp, maxTimestamp, logicalLogMetaThresholdSeconds);
        }
    }

    /**
     * Equal start and end pass; only a reversed range is logged and rejected.
     */
    private boolean isValid(Long index, Long startTime, Long endTime) {
        if (startTime > endTime) {
            log.warn("invalid time scope! start-time require less than or equal to end-time: start-time={}, " +
                    "end-time={}, index={}", startTime, endTime, index);
            return false;
        }
        return true;
    }

    /**
     * Add a physical interval in microseconds,
     * stored under a negative key (round * -1)
     */
    public void addPhysicalMicroInterval(Long round, Long startTime, Long endTime) {
        if (this.isValid(round, startTime, endTime)) {
            put(-round, LogBackupTimeInterval.buildMicroInterval(BackupMode.PHYSICAL_BACKUP, startTime, endTime));
        }
    }

    /**
     * Add a physical interval in nanoseconds,
     * stored under a negative key (round * -1)
     */
    public void addPhysicalNanoInterval(Long round, Long startTime, Long endTime) {
        if (this.isValid(round, startTime, endTime)) {
            put(-round, LogBackupTimeInterval.buildNanoInterval(BackupMode.PHYSICAL_BACKUP, startTime, endTime));
        }
    }

    /**
     * Add a logical interval,
     * stored under its file id
     */
    public void addLogicalInterval(Long fileId, Long startTime, Long endTime, int logicalLogMetaThresholdSeconds) {
        // Rejected intervals are dropped silently, apart from the warning logged by isValid.
        if (!isValid(fileId, startTime, endTime)) {
            return;
        }

        // close a gap to the previous file's end time if it is within the threshold
        if (containsKey(fileId - 1)) {
            Instant preEndTime = get(fileId - 1).getEndTime();
            Instant curStartTime = TimeUtils.usToInstant(startTime);
            // Example: the previous file ends at 10:00:00 and the threshold is 5 s; a start of
            // 10:00:03 is pulled back to 10:00:00, while 10:00:07 or any start not after the
            // previous end stays as given.
            if (preEndTime.isBefore(curStartTime) &&
                    !curStartTime.isAfter(preEndTime.plusSeconds(logicalLogMetaThresholdSeconds))) {
                // The previous end is converted back to microseconds so that buildMicroInterval
                // gets the same unit as the parsed timestamps.
                startTime = TimeUtils.toUs(preEndTime);
            }
        }
        put(fileId, LogBackupTimeInterval.buildMicroInterval(BackupMode.LOGICAL_BACKUP, startTime, endTime));
    }

    @Override
    public String toString() {
        // Writes one "key:interval" line per entry in key order, with no trailing newline.
        return entrySet().stream().map(this::entryToString).collect(Collectors.joining("\n"));
    }

    private String entryToString(Map.Entry<Long, LogBackupTimeInterval> entry) {
        Long key = entry.getKey();
        LogBackupTimeInterval value = entry.getValue();
        return key + ":" + value.toString();
    }

    public LogBackupVersionListInfo filterByTimeScope(TimeScope timeScope) {
        // An invalid scope returns this same instance, not a copy, so later changes to the result
        // also change this map.
        if (!timeScope.isValid()) {
            return this;
        }

        LogBackupVersionListInfo result = new LogBackupVersionListInfo();
        forEach((fileId, timeInterval) -> {
                    // Entries whose range touches or overlaps the scope are kept; kept intervals
                    // are shared with this map, not copied.
                    if (timeInterval.getTimeRange().isConnected(timeScope.getTimeRange())) {
                        result.put(fileId, timeInterval);
                    }
                }
        );
        return result;
    }

    public void adjustPhysicalStartTimestamp(Instant tenantCreateTime) {
        List<Map.Entry<Long, LogBackupTimeInterval>> badEntries = entrySet().stream()
                .filter(entry -> entry.getKey() < 0 && !entry.getValue().isStartTimeValid())
                .collect(Collectors.toList());
        for (Map.Entry<Long, LogBackupTimeInterval> entry : badEntries) {
            log.info("change entry {} with new start time={}", entry, tenantCreateTime);
            put(entry.getKey(), entry.getValue().withStartTime(tenantCreateTime));
        }
    }

    /**
     * Creates an empty map; filterByTimeScope uses it to build its result.
     */
    public LogBackupVersionListInfo() {}

}
