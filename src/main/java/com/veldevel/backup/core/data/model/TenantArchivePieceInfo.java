/*
 * Describes one archive piece of a tenant, keyed by its dest, round and piece ids, with its start
 * and checkpoint SCNs and status strings. The static from method fills it from dumped records, and
 * Lombok adds accessors, a builder and both constructors.
 */
package com.veldevel.backup.core.data.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TenantArchivePieceInfo {

    private Long destId;

    private Long roundId;

    private Long pieceId;

    private Long startScn;

    private Long checkpointScn;

    private String status;

    private String fileStatus;

    public static TenantArchivePieceInfo from(List<DumpedInfoFile.Record> plainRecords) {
        TenantArchivePieceInfo pieceInfo = new TenantArchivePieceInfo();
        // toMap throws on two records with the same name, and also on a record whose value is
        // null.
        Map<String, String> recordMap = plainRecords.stream()
            .map(DumpedInfoFile.Record::asSimple)
            .collect(
                Collectors.toMap(DumpedInfoFile.SimpleRecord::getName, DumpedInfoFile.SimpleRecord::getValue)
            );
        // Each listed name must be present and numeric where parsed; a missing name gives a null
        // that trim rejects, and bad digits throw NumberFormatException.
        pieceInfo.setPieceId(Long.parseLong(recordMap.get("piece_id").trim()));
        pieceInfo.setDestId(Long.parseLong(recordMap.get("dest_id").trim()));
        pieceInfo.setRoundId(Long.parseLong(recordMap.get("round_id").trim()));
        pieceInfo.setStartScn(Long.parseLong(recordMap.get("start_scn").trim()));
        pieceInfo.setCheckpointScn(Long.parseLong(recordMap.get("checkpoint_scn").trim()));
        // Status strings are only trimmed, not checked against any set of values.
        pieceInfo.setStatus(recordMap.get("status").trim());
        pieceInfo.setFileStatus(recordMap.get("file_status").trim());

        return pieceInfo;
    }

}
