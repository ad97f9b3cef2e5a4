/*
 * Concrete accessor that uses the inherited backup statements as they are and adds nothing beyond
 * a constructor.
 */
package com.veldevel.backup.core.obsdk.accessor.backup;

import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

public class OracleBackupAccessor extends AbstractBackupAccessor {

    public OracleBackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }
}
