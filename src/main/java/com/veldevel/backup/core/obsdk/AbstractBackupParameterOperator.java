/*
 * Turns parameter writes into ALTER SYSTEM SET statements run through the shared template, either
 * for the whole cluster or for one tenant.
 */
package com.veldevel.backup.core.obsdk;

import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

public abstract class AbstractBackupParameterOperator extends AbstractBackupOperator implements IBackupParameterOperator {

    private static final String SET_SYSTEM_PARAMETER = "ALTER SYSTEM SET %s = ?";
    private static final String SET_TENANT_SYSTEM_PARAMETER = "ALTER SYSTEM SET %s = ? TENANT = ?";

    public AbstractBackupParameterOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    @Override
    public void setSystemParameter(String paramName, Object value) {
        // The parameter name is put into the SQL text because a JDBC placeholder can bind only
        // values; value is bound to the single placeholder.
        connectTemplate.update(String.format(SET_SYSTEM_PARAMETER, paramName), value);
    }

    @Override
    public void setSystemParameter(String tenantName, String paramName, Object value) {
        // Arguments bind in placeholder order: value first, then tenantName after TENANT =.
        connectTemplate.update(String.format(SET_TENANT_SYSTEM_PARAMETER, paramName), value, tenantName);
    }

    @Override
    public void setSystemParameter(Long timeout, String tenantName, String paramName, Object value) {
        // The timeout comes from the caller, not from getTimeoutSeconds.
        connectTemplate.update(timeout, String.format(SET_TENANT_SYSTEM_PARAMETER, paramName), value, tenantName);
    }
}
