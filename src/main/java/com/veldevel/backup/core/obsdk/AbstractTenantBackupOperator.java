package com.veldevel.backup.core.obsdk;

import com.veldevel.backup.core.obsdk.model.ObBackupParameter;
import com.veldevel.backup.core.obsdk.model.ObParameter;
import com.veldevel.backup.core.obsdk.option.LogArchiveCheckpointIntervalOption;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * Reads and writes parameters of one tenant. The tenant name can be given at construction or set
 * later, and stays null until then.
 */
public abstract class AbstractTenantBackupOperator extends AbstractBackupParameterOperator {

    /**
     * Rows carry zone, server ip and port, so one tenant parameter can match several rows. The
     * join maps the tenant name to its tenant_id.
     */
    private static final String SELECT_OB_TENANT_PARAMETER
            = "SELECT a.`zone`, a.`svr_ip`, a.`svr_port`, a.`name`, a.`value` "
            + "FROM GV$OB_PARAMETERS AS a join dba_ob_tenants AS b ON a.tenant_id = b.tenant_id "
            + "WHERE b.`tenant_name` = ? AND a.`name` = ?";

    private String tenantName;

    public AbstractTenantBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    public AbstractTenantBackupOperator(ObBackupJdbcTemplate connectTemplate, String tenantName) {
        super(connectTemplate);
        this.tenantName = tenantName;
    }

    /**
     * Get the system parameter value set by the specified tenant.
     *
     * @param tenantName tenant name
     * @param parameter  parameter name
     * @return value of system parameter
     */
    public String getSystemParameter(String tenantName, String parameter) {
        List<ObParameter> tenantParameters = connectTemplate.query(
                SELECT_OB_TENANT_PARAMETER,
                new Object[]{tenantName, parameter},
                new BeanPropertyRowMapper<>(ObParameter.class));
        // Only the first row's value is returned. If nothing matches, the result is null.
        return tenantParameters.isEmpty() ? null : tenantParameters.get(0).getValue();
    }

    /**
     * Get the log backup period of the specified tenant.
     *
     * @param tenantName the name of the tenant whose period of log backups is to be obtained
     * @return means the period of log backup
     */
    public LogArchiveCheckpointIntervalOption getLogBackupPeriod(String tenantName) {
        String value = getSystemParameter(tenantName, "archive_lag_target");
        // Null when the tenant has no archive_lag_target row. Otherwise the raw value is parsed by
        // from.
        return value == null ? null : LogArchiveCheckpointIntervalOption.from(value);
    }

    /**
     * Set the log backup period of the specified tenant.
     *
     * @param tenantName             tenant name
     * @param logBackupIntervalOption log backup interval
     */
    public void setLogBackupPeriod(String tenantName, LogArchiveCheckpointIntervalOption logBackupIntervalOption) {
        // The option's toString form is what gets stored.
        super.setSystemParameter(tenantName, "archive_lag_target", logBackupIntervalOption.toString());
    }

    @Override
    public List<ObBackupParameter> getObBackupParameter(List<String> parameters) {
        List<ObBackupParameter> params = new ArrayList<>();
        for (String parameter : parameters) {
            // Uses the tenant held by this operator. If it was never set, null is bound, no row
            // can match, and every value is null.
            String value = getSystemParameter(getTenantName(), parameter);
            // Output keeps input order, and a parameter with no row still gets an entry with a
            // null value.
            ObBackupParameter param = ObBackupParameter.builder().name(parameter).value(value).build();
            params.add(param);
        }
        return params;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }
}
