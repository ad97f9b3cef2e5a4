/*
 * Models the option string of a backup-backup destination as three nullable settings joined as
 * key=value pairs by "&". from parses such a string, updateBy overlays another instance's non-null
 * settings onto this one, and build, also used by toString, writes the string back while leaving
 * out unset fields.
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
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObBackupBackupDestOption {

    private Boolean autoDeleteObsoleteBackup;
    private LogSecondaryBackupCheckPeriodOption logArchiveCheckpointInterval;
    private RecoveryWindowOption recoveryWindow;

    public static ObBackupBackupDestOption from(String optionStr) {
        ObBackupBackupDestOption result = new ObBackupBackupDestOption();
        if (StringUtils.isEmpty(optionStr)) {
            return result;
        }
        // Each pair splits on "="; a pair without "=" fails on contents[1] with
        // ArrayIndexOutOfBoundsException, unknown keys are skipped, and a repeated key keeps its
        // last value.
        String[] options = optionStr.split("&");
        for (String option : options) {
            String[] contents = option.split("=");
            String key = contents[0];
            String value = contents[1];
            switch (key) {
                case "auto_delete_obsolete_backup":
                    // Boolean.valueOf yields true only for "true" in any letter case; every other
                    // value becomes false.
                    result.setAutoDeleteObsoleteBackup(Boolean.valueOf(value));
                    break;
                case "log_archive_checkpoint_interval":
                    result.setLogArchiveCheckpointInterval(LogSecondaryBackupCheckPeriodOption.from(value));
                    break;
                case "recovery_window":
                    result.setRecoveryWindow(RecoveryWindowOption.from(value));
                    break;
            }
        }
        return result;
    }

    /**
     * Mutates and returns this, so a null field in the argument keeps the current value rather
     * than clearing it.
     */
    public ObBackupBackupDestOption updateBy(ObBackupBackupDestOption option) {
        if (option.getAutoDeleteObsoleteBackup() != null) {
            this.setAutoDeleteObsoleteBackup(option.getAutoDeleteObsoleteBackup());
        }
        if (option.getRecoveryWindow() != null) {
            this.setRecoveryWindow(option.getRecoveryWindow());
        }
        if (option.getLogArchiveCheckpointInterval() != null) {
            this.setLogArchiveCheckpointInterval(option.getLogArchiveCheckpointInterval());
        }
        return this;
    }

    /**
     * Pairs always come in the order auto delete, recovery window, checkpoint interval, which may
     * differ from the parsed input; with every field null the result is an empty string.
     */
    public String build() {
        List<String> params = new ArrayList<>();
        if (this.autoDeleteObsoleteBackup != null) {
            params.add("auto_delete_obsolete_backup=" + this.autoDeleteObsoleteBackup);
        }
        if (this.recoveryWindow != null) {
            params.add("recovery_window=" + this.recoveryWindow);
        }
        if (this.logArchiveCheckpointInterval != null) {
            params.add("log_archive_checkpoint_interval=" + this.logArchiveCheckpointInterval);
        }
        return String.join("&", params);
    }

    @Override
    public String toString() {
        return this.build();
    }
}
