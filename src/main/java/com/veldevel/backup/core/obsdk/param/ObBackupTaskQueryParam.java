package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of data backup tasks: a backup set and a description besides the common conditions.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObBackupTaskQueryParam extends ObTaskQueryParam {
    private Long backupSetId;
    private String description;
}
