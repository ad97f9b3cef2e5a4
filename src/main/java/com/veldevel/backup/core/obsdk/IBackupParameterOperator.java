package com.veldevel.backup.core.obsdk;

import com.veldevel.backup.core.obsdk.model.ObBackupParameter;

import java.util.List;

/**
 * Sets OceanBase system parameters, with or without a TENANT clause, and reads parameters back as
 * name/value pairs. The parameter name goes into the SQL text. Values and tenant names are bound.
 */
public interface IBackupParameterOperator {

    /**
     * Set OceanBase system parameters
     * <pre>
     * ALTER SYSTEM SET %s = ?;
     * </pre>
     *
     * @param paramName The parameter name to set.
     * @param value     value
     */
    void setSystemParameter(String paramName, Object value);

    /**
     * Set OceanBase system parameters
     * <pre>
     * ALTER SYSTEM SET %s = ? TENANT = ?;
     * </pre>
     *
     * @param tenantName tenant name
     * @param paramName  The parameter name to set.
     * @param value      value
     */
    void setSystemParameter(String tenantName, String paramName, Object value);

    /**
     * Set OceanBase system parameters
     * <pre>
     * ALTER SYSTEM SET %s = ? TENANT = ?;
     * </pre>
     *
     * @param timeout    timeout (seconds)
     * @param tenantName tenant name
     * @param paramName  The parameter name to set.
     * @param value      value
     */
    void setSystemParameter(Long timeout, String tenantName, String paramName, Object value);

    /**
     * get the parameter information
     *
     * @param parameters parameter name set
     * @return list of ObBackupParameter
     */
    List<ObBackupParameter> getObBackupParameter(List<String> parameters);
}
