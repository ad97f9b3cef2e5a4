/*
 * Lombok @Data bean holding one tenant's backup delete policy settings.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.Data;

@Data
public class ObBackupDeletePolicy {
    private Long tenantId;
    private String policyName;
    private String recoveryWindow;
    private Long redundancy;
    private Long backupCopies;
}
