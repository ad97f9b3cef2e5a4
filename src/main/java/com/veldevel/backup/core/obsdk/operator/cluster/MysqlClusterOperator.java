/*
 * Reads cluster-level settings through the supplied JDBC template: the system time zone via SHOW
 * VARIABLES, and rows of a named system variable from __all_virtual_sys_variable mapped into
 * ObSysVariable objects. listTenantSystemTimeZone simply calls getVariable with a fixed name; the
 * template is the only shared state.
 */
package com.veldevel.backup.core.obsdk.operator.cluster;

import com.veldevel.backup.core.obsdk.model.ObSysVariable;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;
import com.veldevel.backup.core.utils.TimeZoneUtils;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.support.rowset.SqlRowSet;

@Slf4j
public class MysqlClusterOperator {

    private static final String SHOW_VARIABLE = "SHOW VARIABLES LIKE ?";
    private static final String SELECT_SYS_VARIABLE =
            "SELECT tenant_id, name, value, gmt_create, gmt_modified FROM __all_virtual_sys_variable WHERE name = ?";
    private final ObBackupJdbcTemplate connectTemplate;

    public MysqlClusterOperator(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
    }

    /** 获取集群的系统时区 当前默认 utc +8 */
    public ZoneId getSystemTimeZone() {
        // Stays the default when the query fails or returns no rows; if several rows come back (an
        // underscore in a LIKE pattern matches any single character), the last row's Value wins.
        String timeZoneValue = TimeZoneUtils.DEFAULT_TENANT_TIME_ZONE;
        try {
            SqlRowSet sqlRowSet =
                    connectTemplate.queryForRowSet(SHOW_VARIABLE, new Object[] {"system_time_zone"});
            while (sqlRowSet.next()) {
                timeZoneValue = sqlRowSet.getString("Value");
            }
        } catch (Exception e) {
            log.error("get system time zone from cluster failed! ", e);
        }
        return TimeZoneUtils.convertTimeZone(timeZoneValue);
    }

    /** 获取变量的参数 */
    public List<ObSysVariable> getVariable(@NonNull String variableName) {
        // Unlike getSystemTimeZone, query errors propagate here; each matching row becomes one
        // ObSysVariable, and no match yields an empty list.
        SqlRowSet sqlRowSet =
                connectTemplate.queryForRowSet(
                        SELECT_SYS_VARIABLE, new Object[] {variableName});
        List<ObSysVariable> variables = new ArrayList<>();
        while (sqlRowSet.next()) {
            ObSysVariable variable = new ObSysVariable();
            variable.setTenantId(sqlRowSet.getLong("tenant_id"));
            variable.setName(sqlRowSet.getString("name"));
            variable.setValue(sqlRowSet.getString("value"));
            variable.setGmtCreate(sqlRowSet.getTimestamp("gmt_create"));
            variable.setGmtModified(sqlRowSet.getTimestamp("gmt_modified"));
            variables.add(variable);
        }
        return variables;
    }

    /** 获取租户的 system_time_zone */
    public List<ObSysVariable> listTenantSystemTimeZone() {
        return getVariable("system_time_zone");
    }
}
