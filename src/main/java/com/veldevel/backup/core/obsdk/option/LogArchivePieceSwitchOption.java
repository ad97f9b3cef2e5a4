/*
 * Describes the log archive piece switch period as a count of days, the only unit the nested enum
 * offers, parsed from and printed as the count followed by "d".
 */
package com.veldevel.backup.core.obsdk.option;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LogArchivePieceSwitchOption {
    public enum LogBackupPieceSwitchUnit {
        DAY("d");

        private final String literal;

        LogBackupPieceSwitchUnit(String unitLiteral) {
            this.literal = unitLiteral;
        }

        public String getLiteral() {
            return this.literal;
        }
    }

    @Builder.Default
    private Long piece = 1L;
    @Builder.Default
    private LogBackupPieceSwitchUnit unit = LogBackupPieceSwitchUnit.DAY;

    /**
     * Finds the first "d" regardless of case and parses the text before it, so "7D" gives 7;
     * without a "d" the index is -1 and substring throws.
     */
    public static LogArchivePieceSwitchOption from(String optionValue) {
        int unitBeginIndex = optionValue.toLowerCase().indexOf(LogBackupPieceSwitchUnit.DAY.getLiteral());
        Long piece = Long.parseLong(optionValue.substring(0, unitBeginIndex));
        return new LogArchivePieceSwitchOption(piece, LogBackupPieceSwitchUnit.DAY);
    }

    @Override
    public String toString() {
        return this.piece + this.unit.literal;
    }
}
