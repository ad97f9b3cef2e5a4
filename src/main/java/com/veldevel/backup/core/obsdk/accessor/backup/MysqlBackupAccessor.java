/*
 * Concrete accessor that inherits every backup operation unchanged from AbstractBackupAccessor and
 * adds only its constructor.
 */
package com.veldevel.backup.core.obsdk.accessor.backup;

import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

public class MysqlBackupAccessor extends AbstractBackupAccessor {

    public MysqlBackupAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

}
