package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of log backup tasks; the time range applies to the first log time.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObLogBackupTaskQueryParam extends ObTaskQueryParam {
}
