package com.veldevel.backup.core.obsdk.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup parameter by name, with its value or null when the server holds none.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupParameter {
    private String name;
    private String value;
}
