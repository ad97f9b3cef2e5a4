package com.veldevel.backup.stubs;

import com.veldevel.backup.core.exception.OceanBaseException;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;
import com.veldevel.backup.core.template.ObTenantBackupJdbcTemplate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Stand-in for the OB server that the library's SQL talks to: an in-memory H2 database in MySQL
 * mode whose default schema oceanbase holds, as plain tables, the views and tables of
 * ob-server-schema.sql. It runs the given SQL unchanged where H2 can. Server commands H2 has no
 * syntax for (ALTER SYSTEM, ALTER BACKUP, ALTER RESTORE, CALL DBMS_SCHEDULER) are recorded with
 * their bound values in __stub_command; ALTER SYSTEM SET name = ? [TENANT = ?] also stores the
 * value in GV$OB_PARAMETERS, where the parameter reads find it. SHOW VARIABLES, SHOW PARAMETERS
 * and SHOW RESTORE PREVIEW are answered from tables. It knows no backup rule of the server: each
 * row a read returns was put in by the caller.
 */
public class ObServerStub implements ObTenantBackupJdbcTemplate {

    private static final AtomicInteger DATABASE_SEQUENCE = new AtomicInteger();

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern SERVER_COMMAND =
            Pattern.compile("^\\s*(ALTER\\s+(SYSTEM|BACKUP|RESTORE)|CALL\\s+DBMS_SCHEDULER)\\b.*", FLAGS);
    private static final Pattern SET_PARAMETER =
            Pattern.compile("^\\s*ALTER\\s+SYSTEM\\s+SET\\s+(\\w+)\\s*=\\s*\\?(?:\\s+TENANT\\s*=\\s*(\\?|\\w+))?\\s*$", FLAGS);
    private static final Pattern SHOW_VARIABLES = Pattern.compile("^\\s*SHOW\\s+VARIABLES\\s+LIKE\\s+\\?\\s*$", FLAGS);
    private static final Pattern SHOW_PARAMETERS =
            Pattern.compile("^\\s*SHOW\\s+PARAMETERS\\s+(?:LIKE\\s+\\?|WHERE\\s+(.+))$", FLAGS);
    private static final Pattern SHOW_RESTORE_PREVIEW = Pattern.compile("^\\s*SHOW\\s+RESTORE\\s+PREVIEW\\s*$", FLAGS);
    private static final Pattern DATE_SUB = Pattern.compile("date_sub\\((.+?),\\s*INTERVAL\\s+\\?\\s+(\\w+)\\)", FLAGS);
    private static final Pattern IF_FUNCTION = Pattern.compile("\\bIF\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern NOT_EMPTY_STRING = Pattern.compile("([\\w.]+)\\s*!=\\s*''");
    private static final Pattern DERIVED_TABLE_ORDER = Pattern.compile(
            "^(select \\* from \\(.*)\\s(ORDER BY [\\w.]+(?:\\s+(?:ASC|DESC))?)\\s*\\)(.*?)(\\s+limit\\s+\\d+\\s*,\\s*\\d+)?$", FLAGS);
    private static final Pattern SHIFT_AND_MASK = Pattern.compile("\\(\\s*(\\w+)\\s*>>\\s*(\\d+)\\s*\\)\\s*&\\s*(\\d+)");

    private final String obVersion;

    private final String compatibilityMode;

    private final JdbcTemplate jdbcTemplate;

    public ObServerStub(String obVersion, String compatibilityMode) {
        this.obVersion = obVersion;
        this.compatibilityMode = compatibilityMode;
        String url = "jdbc:h2:mem:ob" + DATABASE_SEQUENCE.incrementAndGet()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE,AUTHORIZATION;DB_CLOSE_DELAY=-1"
                + ";INIT=CREATE SCHEMA IF NOT EXISTS oceanbase\\;SET SCHEMA oceanbase";
        this.jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(url, "sa", "", true));
        new ResourceDatabasePopulator(new ClassPathResource("ob-server-schema.sql")).execute(jdbcTemplate.getDataSource());
    }

    /**
     * The H2 database behind the stand-in, for putting in rows and reading what was stored.
     */
    public JdbcTemplate jdbc() {
        return jdbcTemplate;
    }

    /**
     * The same server seen through a sys tenant connection: a template that is not tenant-scoped.
     */
    public ObBackupJdbcTemplate sysTemplate() {
        return (ObBackupJdbcTemplate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ObBackupJdbcTemplate.class}, (proxy, method, args) -> {
                    try {
                        return method.invoke(this, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * The server commands received so far, in order, each with its bound values, e.g.
     * "ALTER SYSTEM SET backup_dest = ? [file:///backup]".
     */
    public List<String> commands() {
        return jdbcTemplate.query("SELECT sql_text, bound_values FROM __stub_command ORDER BY id",
                (rs, i) -> rs.getString(1) + (rs.getString(2) == null ? "" : " " + rs.getString(2)));
    }

    @Override
    public String getCompatibilityMode() {
        return compatibilityMode;
    }

    @Override
    public String getObVersion() {
        return obVersion;
    }

    @Override
    public boolean versionBefore(String version) {
        return compareVersion(obVersion, version) < 0;
    }

    @Override
    public boolean versionAfter(String version) {
        return compareVersion(obVersion, version) >= 0;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0 and only the
     * leading digits of a part count, so "3.2.3.2-1050" is 3.2.3.2.
     */
    static int compareVersion(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int compared = Long.compare(versionPart(leftParts, i), versionPart(rightParts, i));
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    @Override
    public SqlRowSet queryForRowSet(String sql, Object... args) {
        return call(() -> jdbcTemplate.queryForRowSet(rewrite(sql), args));
    }

    @Override
    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        return call(() -> jdbcTemplate.query(rewrite(sql), rowMapper));
    }

    @Override
    public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
        return call(() -> jdbcTemplate.query(rewrite(sql), rowMapper, args));
    }

    /**
     * The stand-in holds one server and runs each statement at once, so the timeout changes
     * nothing.
     */
    @Override
    public <T> List<T> query(Long timeoutSeconds, String sql, Object[] args, RowMapper<T> rowMapper) {
        return query(sql, args, rowMapper);
    }

    @Override
    public <T> T queryForObject(String sql, Class<T> requiredType) {
        return call(() -> jdbcTemplate.queryForObject(rewrite(sql), requiredType));
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args, Class<T> requiredType) {
        return call(() -> jdbcTemplate.queryForObject(rewrite(sql), requiredType, args));
    }

    @Override
    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        return call(() -> jdbcTemplate.queryForObject(rewrite(sql), rowMapper));
    }

    @Override
    public <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper) {
        return call(() -> jdbcTemplate.queryForObject(rewrite(sql), rowMapper, args));
    }

    @Override
    public int update(String sql, Object... args) {
        if (SERVER_COMMAND.matcher(sql).matches()) {
            receiveCommand(sql, args);
            return 0;
        }
        return call(() -> jdbcTemplate.update(rewrite(sql), args));
    }

    @Override
    public int update(Long timeoutSeconds, String sql, Object... args) {
        return update(sql, args);
    }

    @Override
    public void execute(String sql) {
        if (SERVER_COMMAND.matcher(sql).matches()) {
            receiveCommand(sql, new Object[0]);
            return;
        }
        call(() -> {
            jdbcTemplate.execute(rewrite(sql));
            return null;
        });
    }

    private void receiveCommand(String sql, Object[] args) {
        jdbcTemplate.update("INSERT INTO __stub_command (sql_text, bound_values) VALUES (?, ?)",
                sql, args.length == 0 ? null : Arrays.toString(args));
        Matcher setParameter = SET_PARAMETER.matcher(sql);
        if (!setParameter.matches()) {
            return;
        }
        String name = setParameter.group(1);
        String value = String.valueOf(args[0]);
        if (setParameter.group(2) == null) {
            storeParameter(1L, "cluster", name, value);
            return;
        }
        String tenant = "?".equals(setParameter.group(2)) ? String.valueOf(args[1]) : setParameter.group(2);
        List<Long> tenantIds = "all".equalsIgnoreCase(tenant)
                ? jdbcTemplate.queryForList("SELECT tenant_id FROM dba_ob_tenants", Long.class)
                : jdbcTemplate.queryForList("SELECT tenant_id FROM dba_ob_tenants WHERE tenant_name = ?", Long.class, tenant);
        tenantIds.forEach(tenantId -> storeParameter(tenantId, "tenant", name, value));
    }

    private void storeParameter(Long tenantId, String scope, String name, String value) {
        jdbcTemplate.update("DELETE FROM GV$OB_PARAMETERS WHERE tenant_id = ? AND name = ?", tenantId, name);
        jdbcTemplate.update("INSERT INTO GV$OB_PARAMETERS (tenant_id, scope, name, value) VALUES (?, ?, ?, ?)",
                tenantId, scope, name, value);
    }

    /**
     * Turns the SHOW statements into reads of the tables that answer them, and the MySQL forms H2
     * lacks (date_sub with an interval, IF, a number compared with '', bit shift and mask) into
     * H2's own. A derived table's trailing order is kept on the outer query, ahead of its limit,
     * since H2 drops it under a filter where the server keeps it.
     */
    private static String rewrite(String sql) {
        if (SHOW_VARIABLES.matcher(sql).matches()) {
            return "SELECT variable_name AS \"Variable_name\", value AS \"Value\" FROM __stub_variable WHERE variable_name LIKE ?";
        }
        Matcher showParameters = SHOW_PARAMETERS.matcher(sql);
        if (showParameters.matches()) {
            return "SELECT zone, svr_ip, svr_port, name, value FROM GV$OB_PARAMETERS WHERE "
                    + (showParameters.group(1) == null ? "name LIKE ?" : showParameters.group(1));
        }
        if (SHOW_RESTORE_PREVIEW.matcher(sql).matches()) {
            return "SELECT backup_type, backup_id, copy_id, backup_dest FROM __stub_restore_preview";
        }
        String rewritten = DATE_SUB.matcher(sql).replaceAll("DATEADD($2, -CAST(? AS BIGINT), $1)");
        rewritten = DERIVED_TABLE_ORDER.matcher(rewritten).replaceAll("$1 $2)$3 $2$4");
        rewritten = NOT_EMPTY_STRING.matcher(rewritten).replaceAll("CAST($1 AS VARCHAR) != ''");
        rewritten = SHIFT_AND_MASK.matcher(rewritten).replaceAll("BITAND(RSHIFT($1, $2), $3)");
        return IF_FUNCTION.matcher(rewritten).replaceAll("CASEWHEN(");
    }

    /**
     * A database error reaches the caller as OceanBaseException with the error code; other
     * errors, such as an empty result, pass unchanged.
     */
    private static <T> T call(Supplier<T> statement) {
        try {
            return statement.get();
        } catch (DataAccessException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw new OceanBaseException(((SQLException) cause).getErrorCode(), cause.getMessage(), e);
            }
            throw e;
        }
    }

    // ---- server functions, registered as H2 aliases by ob-server-schema.sql ----

    public static Timestamp usecToTime(long micros) {
        Timestamp timestamp = new Timestamp(Math.floorDiv(micros, 1000L));
        timestamp.setNanos((int) Math.floorMod(micros, 1_000_000L) * 1000);
        return timestamp;
    }

    public static long timeToUsec(Timestamp time) {
        return Math.floorDiv(time.getTime(), 1000L) * 1_000_000L + time.getNanos() / 1000;
    }

    /**
     * An SCN is a time in nanoseconds.
     */
    public static Timestamp scnToTimestamp(long scn) {
        Timestamp timestamp = new Timestamp(Math.floorDiv(scn, 1_000_000L));
        timestamp.setNanos((int) Math.floorMod(scn, 1_000_000_000L));
        return timestamp;
    }
}
