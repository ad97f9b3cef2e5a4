/*
 * Lombok data holder for one log archive round of a tenant, made by builder or either constructor.
 * All fields are boxed types, so any of them may be null.
 */
package com.veldevel.backup.core.obsdk.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogBackupTask {

    private Long incarnation;

    private Long logArchiveRound;

    private Long tenantId;

    private String status;

    private Timestamp minFirstTime;

    private Timestamp maxNextTime;

    private String backupDest;

    private BigDecimal delay;

    private Timestamp checkTime;
}
