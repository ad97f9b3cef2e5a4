package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * A system variable of one tenant.
 */
@Data
public class ObSysVariable {
    private Long tenantId;
    private String name;
    private String value;
    private Timestamp gmtCreate;
    private Timestamp gmtModified;
}
