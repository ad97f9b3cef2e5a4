/*
 * Holds the settings of a physical restore and checks them before use. Lombok generates the
 * builder, accessors and toString. Each validate method requires a different set of fields. Each
 * stops at the first failure: Validate.notNull throws NullPointerException and matchesPattern
 * throws IllegalArgumentException.
 */
package com.veldevel.backup.core.obsdk.option;

import com.veldevel.backup.core.obsdk.enums.RestoreMethod;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 物理恢复选项
 *
 */
@Data
@Builder
@ToString
public class ObRestoreOption {
    /**
     * Parameter names kept beside the matching fields; for example, PARAM_NAME_BACKUP_CLUSTER_ID
     * pairs with backupObClusterId.
     */
    public static final String PARAM_NAME_BACKUP_CLUSTER_NAME = "backup_cluster_name";
    public static final String PARAM_NAME_BACKUP_CLUSTER_ID = "backup_cluster_id";
    public static final String PARAM_NAME_BACKUP_TENANT_NAME = "backup_tenant_name";
    public static final String PARAM_NAME_POOL_LIST = "pool_list";
    public static final String PARAM_NAME_PRIMARY_ZONE = "primary_zone";
    public static final String PARAM_NAME_LOCALITY = "locality";
    public static final String PARAM_NAME_KMS_ENCRYPT = "kms_encrypt";
    public static final String PARAM_NAME_RESTORE_JOB_ID = "restore_job_id";
    public static final String PARAM_NAME_CONCURRENCY = "concurrency";

    public static final String PARAM_NAME_METHOD = "method";

    private String destinationTenantName;
    private String sourceTenantName;
    private String backupDestination;
    private String dataBackupDestination;
    private String logArchiveDestination;
    private OffsetDateTime restoreOffsetDateTime;
    private String backupClusterName;
    private Long backupObClusterId;
    private String resourcePoolList;
    private String primaryZone;
    private String locality;
    private String kmsEncrypt;
    private Long restoreJobId;
    private String whiteList;
    private String tableList;
    private Long concurrency;
    private String remapTableNameList;
    private String remapTablegroupList;
    private String remapTablespaceList;
    private String description;
    private String backupKeyPath;
    private String backupPassword;
    /**
     * Primitive, so a builder call that never sets it yields false.
     */
    private boolean preview;
    private RestoreMethod restoreMethod;

    /**
     * Needs source tenant, backup cluster name and id, but not any backup destination.
     */
    public void validate() {
        Validate.notNull(destinationTenantName, "destination tenant name is null");
        Validate.notNull(sourceTenantName, "source tenant name is null");
        Validate.notNull(restoreOffsetDateTime, "restore timestamp is null");
        Validate.notNull(backupClusterName, "backup cluster name is null");
        Validate.notNull(backupObClusterId, "backup cluster id is null");
        Validate.notNull(resourcePoolList, "resource pool list is null");

        if (StringUtils.isNotBlank(whiteList)) {
            // matchesPattern must match the whole string. "`db1`.`t1`" matches with zero trailing
            // commas; because (.*) accepts any characters, "`a`.`b`,`c`.`d`" also matches as one
            // string.
            Validate.matchesPattern(whiteList, "`(.*)?`\\.`(.*?)`,*?", "white list is illegal");
        }
    }

    /**
     * Checks the fields needed when the restore reads from dataBackupDestination, not from a named
     * source tenant and cluster.
     */
    public void validateNew() {
        Validate.notNull(destinationTenantName, "destination tenant name is null");
        Validate.notNull(dataBackupDestination, "data backup destination is null");
        Validate.notNull(restoreOffsetDateTime, "restore timestamp is null");
        Validate.notNull(resourcePoolList, "resource pool list is null");
        if (StringUtils.isNotBlank(whiteList)) {
            Validate.matchesPattern(whiteList, "`(.*)?`\\.`(.*?)`,*?", "white list is illegal");
        }
    }

    /**
     * Same required fields as validateNew; it differs only in checking tableList rather than
     * whiteList.
     */
    public void validateRecoverTable() {
        Validate.notNull(destinationTenantName, "destination tenant name is null");
        Validate.notNull(dataBackupDestination, "data backup destination is null");
        Validate.notNull(restoreOffsetDateTime, "restore timestamp is null");
        Validate.notNull(resourcePoolList, "resource pool list is null");

        // A blank or null tableList skips the check entirely.
        if (StringUtils.isNotBlank(tableList)) {
            // Each entry is `db`.`table` or `db`.*; for example "`a`.*,`b`.`c`" matches via the
            // optional second group. Since (.*) accepts any characters, longer lists can still
            // match.
            Validate.matchesPattern(tableList,
                    "`(.*)?`\\.(`(.*?)`|\\*)(,`(.*)?`\\.(`(.*?)`|\\*))?", "table list is illegal");
        }
    }
}
