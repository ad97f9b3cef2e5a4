/*
 * Holds the settings of a backup data deletion policy for one tenant and renders the recovery
 * window as a single text value. Objects come from the Lombok builder, and any field left unset
 * there takes the value of the matching static default method. For example, an untouched builder
 * yields policy "default", a window of 7 in days, redundancy 1, zero backup copies, and
 * auto-delete off.
 */
package com.veldevel.backup.core.obsdk.option;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * ObBackup data deletion policy option
 *
 */
@Data
@Builder
@AllArgsConstructor(access=AccessLevel.MODULE)
public class ObBackupDeletePolicyOption {
    /**
     * Unit of the recovery window
     */
    public enum RecoveryWindowUnit {
        D("d");

 
        /**
         * Each constant carries the text suffix that is appended after the window number.
         */
        RecoveryWindowUnit(String describe){
            this.value=describe;
        } 

        private final String value;

        public String getValue() {
            return value;
        }

    }
    
    /**
     * No default is given here, so it stays null unless the builder sets it.
     */
    private Long tenantId;
    
    @Builder.Default
    private String policyName=defaultPolicyName();

    @Builder.Default
    private Long recoveryWindow=defaultRecoveryWindow();

    @Builder.Default
    private RecoveryWindowUnit recoveryWindowUnit=defaultRecoveryWindowUnit();

    @Builder.Default
    private Long redundancy=defaultRedundancy();

    @Builder.Default
    private Long backupCopies=defaultBackupCopies();

    @Builder.Default
    private boolean autoDeleteExpiredBackup=defaultAutoDeleteExpiredBackup();

    /**
     * Joins the number and the unit suffix with no separator, so the defaults give 7 plus "d",
     * which is "7d"; a null unit throws NullPointerException.
     */
    public String getRecoveryWindowWithUnit(){
        return recoveryWindow+recoveryWindowUnit.getValue();
    }

    private static String defaultPolicyName(){
        return "default";
    }
    private static Long defaultRecoveryWindow(){
        return 7L;
    }
    private static RecoveryWindowUnit defaultRecoveryWindowUnit(){
        return RecoveryWindowUnit.D;
    }
    private static Long defaultRedundancy(){
        return 1L;
    }
    private static Long defaultBackupCopies(){
        return 0L;
    }
    private static boolean defaultAutoDeleteExpiredBackup(){
        return false;
    }
}
