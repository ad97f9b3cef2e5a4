/*
 * Checks the dumped-text parser, which splits input into named sections of simple and compound
 * records, and the log index, which turns min/max transaction times into intervals keyed by file
 * id. The index inputs are exact second offsets from one base time, so changing a number changes
 * which gaps close and which files fall in a scope.
 */
package com.veldevel.backup.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.model.TimeScope;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The dumped text parser the metadata readers rest on, and the logical log index.
 */
class BackupFileParsingTest {

    @Test
    void parsesSectionsSimpleAndCompoundRecords() throws Exception {
        // Text before the first ---{name}--- header is skipped, and spaces around a record name
        // and value are dropped, as the asserts on the section names and on t1 show.
        DumpedInfoFile file = PhysicalBackupFileParser.fromString("noise before\n"
                + "---{Common Header}---\n|data_type|7\n------\n"
                + "---{tenant info}---\n |tenant_name| t1\n|tenant_info|{tenant_id:1001, tenant_name:\"t1\", scn:{val:5}}\n------\n").parse();
        assertEquals(List.of("Common Header", "tenant info"), List.of(file.getSections().get(0).getName(), file.getSections().get(1).getName()));
        // Only the two tenant info records come back, so the data_type record under Common Header
        // is not among the plain records.
        List<DumpedInfoFile.Record> records = file.getPlainRecords();
        assertEquals(2, records.size());
        assertEquals("t1", records.get(0).asSimple().nullSafeGetValue());
        DumpedInfoFile.CompoundRecordValue value = records.get(1).asCompound().getValue();
        assertEquals(1001L, value.nullSafeGetLong("tenant_id"));
        assertEquals("t1", value.get("tenant_name"));
        assertEquals("5", value.nullSafeGetNested("scn", "val"));

        // A line inside a section that is not a |name|value record fails with
        // IllegalStateException; an unclosed brace only has to raise some RuntimeException; empty
        // input yields no sections.
        assertThrows(IllegalStateException.class, () -> PhysicalBackupFileParser.fromString("---{s}---\nnot a record\n------\n").parse());
        assertThrows(RuntimeException.class, () -> PhysicalBackupFileParser.fromString("---{s}---\n|r|{broken\n------\n").parse());
        assertTrue(PhysicalBackupFileParser.fromString("").parse().getSections().isEmpty());
    }

    @Test
    void buildsLogicalIndexClosingSmallGapsAndDroppingInvalidIntervals() {
        // t0 is in microseconds and equals start below; each entry is file id, min_trans_ts and
        // max_trans_ts, and a line may end with CRLF or LF.
        long t0 = 1767225600000000L;
        String index = "1:min_trans_ts:" + t0 + ":max_trans_ts:" + (t0 + 60_000_000L) + "\r\n"
                + "2:min_trans_ts:" + (t0 + 65_000_000L) + ":max_trans_ts:" + (t0 + 120_000_000L) + "\n"
                + "3:min_trans_ts:" + (t0 + 300_000_000L) + ":max_trans_ts:" + (t0 + 360_000_000L) + "\n"
                + "4:min_trans_ts:" + (t0 + 500_000_000L) + ":max_trans_ts:" + (t0 + 400_000_000L) + "\n";
        // The second argument is the gap in seconds to close, as the trace below shows; file 4
        // runs from t0+500 s back to t0+400 s, so it is dropped.
        LogBackupVersionListInfo info = new LogBackupVersionListInfo(index, 10);
        Instant start = Instant.ofEpochSecond(1767225600L);
        assertEquals(List.of(1L, 2L, 3L), List.copyOf(info.keySet()));
        // file 2 starts 5 s after file 1 ends: within 10 s, so the gap is closed
        assertEquals(start.plusSeconds(60), info.get(2L).getStartTime());
        // file 3 starts 180 s after: left as it is
        assertEquals(start.plusSeconds(300), info.get(3L).getStartTime());
        assertThrows(RuntimeException.class, () -> new LogBackupVersionListInfo("1:min_trans_ts", 10));

        // The scope is [start+130 s, start+330 s]: file 3 at [300, 360] overlaps it, while file 2
        // ends at 120 s and is left out.
        OffsetDateTime scopeStart = OffsetDateTime.ofInstant(start.plusSeconds(130), ZoneOffset.UTC);
        LogBackupVersionListInfo inScope = info.filterByTimeScope(TimeScope.builder()
                .startTime(scopeStart).endTime(scopeStart.plusSeconds(200)).build());
        assertEquals(List.of(3L), List.copyOf(inScope.keySet()));
        // an inverted scope is normalized to the week ending now, which holds none of these files
        assertTrue(info.filterByTimeScope(TimeScope.normalized(scopeStart, scopeStart.minusDays(1))).isEmpty());
        // This scope ends at start+70 s, overlapping files 1 at [0, 60] and 2 at [60, 120] but not
        // file 3, which starts at 300 s.
        assertEquals(List.of(1L, 2L), List.copyOf(info.filterByTimeScope(TimeScope.normalized(
                scopeStart.minusDays(10), scopeStart.minusSeconds(60))).keySet()));
        // ends at two offsets, within the week: the scope passes at the end's offset
        assertEquals(List.of(1L, 2L), List.copyOf(info.filterByTimeScope(TimeScope.normalized(
                scopeStart.minusDays(1).withOffsetSameInstant(ZoneOffset.ofHours(8)), scopeStart.minusSeconds(60))).keySet()));
    }

    @Test
    void adjustsOnlyPhysicalIntervalsWithoutStartTime() {
        LogBackupVersionListInfo info = new LogBackupVersionListInfo();
        // Interval 1 has a zero start, interval 2 is given in nanoseconds, and interval 3 ends
        // before it starts.
        info.addPhysicalMicroInterval(1L, 0L, 1767225600000000L);
        info.addPhysicalNanoInterval(2L, 1767225600000000000L, 1767312000000000000L);
        info.addPhysicalMicroInterval(3L, 5L, 4L);
        Instant created = Instant.parse("2025-12-31T00:00:00Z");
        info.adjustPhysicalStartTimestamp(created);
        // Afterwards the intervals sit under negated ids, interval 3 is gone, and only -1 took the
        // created time as its start.
        assertEquals(List.of(-2L, -1L), List.copyOf(info.keySet()));
        assertEquals(created, info.get(-1L).getStartTime());
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), info.get(-2L).getStartTime());
        assertEquals(Instant.parse("2026-01-02T00:00:00Z"), info.get(-2L).getEndTime());
    }
}
