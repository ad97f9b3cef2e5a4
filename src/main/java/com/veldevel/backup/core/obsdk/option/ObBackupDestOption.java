/*
 * Parses and renders the option string of a backup destination, made of key=value pairs joined by
 * "&", into five nullable fields. from turns a string into an object, and updateBy overlays the
 * non-null fields of another object onto this one. build (which toString also returns) writes only
 * the non-null fields back out, so a field left null is absent from the text. Each typed value is
 * turned from text by its own from method and back into text by string concatenation.
 */
package com.veldevel.backup.core.obsdk.option;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class ObBackupDestOption {
    private LogArchiveCheckpointIntervalOption logArchiveCheckpointInterval;

    /**
     * A null input gives null, but a blank input gives an object with every field null. Keys
     * outside the five known names are skipped. A repeated key keeps its last value.
     */
    public static ObBackupDestOption from(String optionStr) {
        if (optionStr == null) {
            return null;
        }
        final ObBackupDestOption result = new ObBackupDestOption();
        if (StringUtils.isBlank(optionStr)) {
            return result;
        }
        final String[] options = optionStr.split("&");

        for (final String option : options) {
            // Only the first two parts of each pair are used, so in "a=b=c" the value is "b". A
            // pair with no "=" has no second part, so contents[1] throws
            // ArrayIndexOutOfBoundsException.
            final String[] contents = option.split("=");
            final String key = contents[0];
            final String value = contents[1];
            switch (key) {
                case "log_archive_checkpoint_interval":
                    result.setLogArchiveCheckpointInterval(LogArchiveCheckpointIntervalOption.from(value));
                    break;
                case "recovery_window":
                    result.setRecoveryWindow(RecoveryWindowOption.from(value));
                    break;
                case "auto_delete_obsolete_backup":
                    // Boolean.valueOf gives true only for "true" in any letter case; every other
                    // text, such as "yes", becomes false.
                    result.setAutoDeleteObsoleteBackup(Boolean.valueOf(value));
                    break;
                case "log_archive_piece_switch_interval":
                    result.setLogArchivePieceSwitchInterval(LogArchivePieceSwitchOption.from(value));
                    break;
                case "backup_copies":
                    // Text that is not a whole number makes parseLong throw NumberFormatException,
                    // and parsing stops there.
                    result.setBackupCopies(Long.parseLong(value));
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Copies each non-null field of the argument into this object and leaves the rest as they
     * were. It changes and returns this instance, so calls can be chained. A null argument throws
     * NullPointerException.
     */
    public ObBackupDestOption updateBy(ObBackupDestOption option) {
        if (option.getAutoDeleteObsoleteBackup() != null) {
            setAutoDeleteObsoleteBackup(option.getAutoDeleteObsoleteBackup());
        }
        if (option.getRecoveryWindow() != null) {
            setRecoveryWindow(option.getRecoveryWindow());
        }
        if (option.getLogArchiveCheckpointInterval() != null) {
            setLogArchiveCheckpointInterval(option.getLogArchiveCheckpointInterval());
        }
        if (option.getBackupCopies() != null) {
            setBackupCopies(option.getBackupCopies());
        }
        if (option.getLogArchivePieceSwitchInterval() != null) {
            setLogArchivePieceSwitchInterval(option.getLogArchivePieceSwitchInterval());
        }
        return this;
    }

    /**
     * The output order is fixed here and differs from the field order. For example, backupCopies 2
     * with autoDeleteObsoleteBackup true gives "auto_delete_obsolete_backup=true&backup_copies=2".
     * When all fields are null, the result is the empty string.
     */
    public String build() {
        final List<String> params = new ArrayList<>();
        if (autoDeleteObsoleteBackup != null) {
            params.add("auto_delete_obsolete_backup=" + autoDeleteObsoleteBackup);
        }

        if (recoveryWindow != null) {
            params.add("recovery_window=" + recoveryWindow);
        }

        if (logArchiveCheckpointInterval != null) {
            params.add("log_archive_checkpoint_interval=" + logArchiveCheckpointInterval);
        }

        if (backupCopies != null) {
            params.add("backup_copies=" + backupCopies);
        }

        if (logArchivePieceSwitchInterval != null) {
            params.add("log_archive_piece_switch_interval=" + logArchivePieceSwitchInterval);
        }
        return String.join("&", params);
    }

    @Override
    public String toString() {
        // Because this returns the option string, any string concatenation or log output of the
        // object prints the wire format rather than its fields.
        return build();
    }

    // recovery_window=7d
    private RecoveryWindowOption recoveryWindow;

    private Boolean autoDeleteObsoleteBackup;

    private LogArchivePieceSwitchOption logArchivePieceSwitchInterval;

    private Long backupCopies;

    /**
     * The builder constructor is package-private, so code in other packages must start a builder
     * here.
     */
    public static ObBackupDestOptionBuilder builder() {
        return new ObBackupDestOptionBuilder();
    }

    public static class ObBackupDestOptionBuilder {
        private LogArchiveCheckpointIntervalOption logArchiveCheckpointInterval;
        private RecoveryWindowOption recoveryWindow;
        private Boolean autoDeleteObsoleteBackup;
        private LogArchivePieceSwitchOption logArchivePieceSwitchInterval;
        private Long backupCopies;

        ObBackupDestOptionBuilder() {
        }

        public ObBackupDestOptionBuilder logArchiveCheckpointInterval(final LogArchiveCheckpointIntervalOption logArchiveCheckpointInterval) {
            this.logArchiveCheckpointInterval = logArchiveCheckpointInterval;
            return this;
        }

        public ObBackupDestOptionBuilder recoveryWindow(final RecoveryWindowOption recoveryWindow) {
            this.recoveryWindow = recoveryWindow;
            return this;
        }

        public ObBackupDestOptionBuilder autoDeleteObsoleteBackup(final Boolean autoDeleteObsoleteBackup) {
            this.autoDeleteObsoleteBackup = autoDeleteObsoleteBackup;
            return this;
        }

        public ObBackupDestOptionBuilder logArchivePieceSwitchInterval(final LogArchivePieceSwitchOption logArchivePieceSwitchInterval) {
            this.logArchivePieceSwitchInterval = logArchivePieceSwitchInterval;
            return this;
        }

        public ObBackupDestOptionBuilder backupCopies(final Long backupCopies) {
            this.backupCopies = backupCopies;
            return this;
        }

        /**
         * The arguments must follow the declaration order of the class fields, which the
         * all-arguments constructor takes. Reordering those fields without changing this call
         * would place values in the wrong fields, or break compilation if two of the types no
         * longer match.
         */
        public ObBackupDestOption build() {
            return new ObBackupDestOption(logArchiveCheckpointInterval, recoveryWindow, autoDeleteObsoleteBackup, logArchivePieceSwitchInterval, backupCopies);
        }

        @Override
        public String toString() {
            return "ObBackupDestOption.ObBackupDestOptionBuilder(logArchiveCheckpointInterval=" + this.logArchiveCheckpointInterval + ", recoveryWindow="
                    + this.recoveryWindow + ", autoDeleteObsoleteBackup=" + this.autoDeleteObsoleteBackup + ", logArchivePieceSwitchInterval=" + this.logArchivePieceSwitchInterval
                    + ", backupCopies=" + this.backupCopies + ")";
        }
    }
}
