package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * The recovery_window part of backup_dest_option, e.g. "7d". Day is written "d" and second "s".
 */
@Data
@Builder
@AllArgsConstructor
public class RecoveryWindowOption {

    private Long value;

    @Builder.Default
    private TimeUnit unit = TimeUnit.DAY;

    public static RecoveryWindowOption from(Long value, TimeUnit unit) {
        return new RecoveryWindowOption(value, unit);
    }

    /**
     * The unit is the last letter, in any case; the digits before it are the value.
     */
    public static RecoveryWindowOption from(String optionValue) {
        String lowerValue = optionValue.trim().toLowerCase();
        TimeUnit unit = lowerValue.endsWith(literal(TimeUnit.SECOND)) ? TimeUnit.SECOND : TimeUnit.DAY;
        Long value = Long.parseLong(lowerValue.substring(0, lowerValue.length() - 1));
        return new RecoveryWindowOption(value, unit);
    }

    private static String literal(TimeUnit unit) {
        return unit == TimeUnit.SECOND ? "s" : "d";
    }

    @Override
    public String toString() {
        return this.value + literal(this.unit);
    }
}
