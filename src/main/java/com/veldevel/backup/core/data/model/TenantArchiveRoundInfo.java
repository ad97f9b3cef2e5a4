/*
 * Reads an archive round's id and its start and checkpoint SCNs from one compound record value;
 * the SCN fields are read through ValueConverter.
 */
package com.veldevel.backup.core.data.model;

import lombok.Data;

@Data
public class TenantArchiveRoundInfo {

    private long roundId;

    private long startScn;

    private long checkpointScn;

    public TenantArchiveRoundInfo(DumpedInfoFile.CompoundRecordValue map) {
        this.roundId = map.nullSafeGetLong("round_id");
        this.startScn = new ValueConverter(map.nullSafeGet("start_scn")).getScn();
        this.checkpointScn = new ValueConverter(map.nullSafeGet("checkpoint_scn")).getScn();
    }

}
