package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Options of a data backup: whether a full backup also takes the archive log (servers 4.2.1.0
 * and later), and a description sent with the statement when it is not blank.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupOption {
    private boolean plusArchivelog;
    private String description;
}
