/*
 * Oracle-mode accessor with the same constructor and interface as the MySQL one, but it runs no
 * query. Both list methods throw a RuntimeException on every call, so a caller gets an exception
 * rather than a list.
 */
package com.veldevel.backup.core.obsdk.accessor.object;

import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

import java.util.List;

public class OracleObjectAccessor extends AbstractObjectAccessor {

    public OracleObjectAccessor(ObTenantBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public List<ObTableHistory> listTenantTables(ObTenantObjectQueryParam param) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public List<ObDatabaseHistory> listTenantDatabases(ObTenantObjectQueryParam param) {
        throw new RuntimeException("Not implemented");
    }
}
