package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Options of a TDE key backup: where the key goes and the password it is encrypted by.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TDEBackupOption {
    private String backupKeyPath;
    @ToString.Exclude
    private String password;
}
