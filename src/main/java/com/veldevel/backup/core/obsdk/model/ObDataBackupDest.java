/*
 * Lombok @Data bean pairing a String tenant id with a destination string.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.Data;

@Data
public class ObDataBackupDest {
    private String tenantId;
    private String dataBackupDest;
}
