/*
 * Holds one restore preview entry as four strings: backup type, backup id, copy id and backup
 * destination.
 */
package com.veldevel.backup.core.obsdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ObRestorePreviewItem  {

    private String backupType;
    private String backupId;
    private String copyId;
    private String backupDest;

}
