package com.veldevel.backup.core.obsdk.accessor;

import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;

import java.util.List;

/**
 * Lists the tables and databases of a tenant, filtered by the query param, as history records.
 */
public interface ObjectAccessor {

    /**
     * tenant table query
     *
     * @param param {@link ObTenantObjectQueryParam}
     * @return List of {@link ObTableHistory}
     */
    List<ObTableHistory> listTenantTables(ObTenantObjectQueryParam param);

    /**
     * Tenant database query
     *
     * @param param {@link ObTenantObjectQueryParam}
     * @return List of {@link ObDatabaseHistory}
     */
    List<ObDatabaseHistory> listTenantDatabases(ObTenantObjectQueryParam param);
}
