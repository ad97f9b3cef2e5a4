/*
 * Base class for object accessors, pairing the backup-operator base, which takes the tenant JDBC
 * template, with the ObjectAccessor listing methods.
 */
package com.veldevel.backup.core.obsdk.accessor.object;

import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.accessor.ObjectAccessor;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

public abstract class AbstractObjectAccessor extends AbstractBackupOperator implements ObjectAccessor {

    public AbstractObjectAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

}
