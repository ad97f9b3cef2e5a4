package com.veldevel.backup.core.template;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * JDBC access used by backup code, with method shapes like Spring's JdbcTemplate. It also extends
 * ObVersionComparator, so the same object can pick SQL by server version. The overloads that take
 * a timeout run the statement with that timeout, in seconds.
 */
public interface ObBackupJdbcTemplate extends ObVersionComparator {

    /**
     * Query given SQL to create a Rowset from the result set of a
     * query.
     *
     * @param sql  a SQL string.
     * @param args arguments to bind to the query (leaving it to the PreparedStatement to
     *             guess the corresponding sql type); may also contain
     *             {@link org.springframework.jdbc.core.SqlParameterValue}
     *             objects which indicate not only the argument value but also the sql type
     *             and optionally the scale.
     *
     * @return the result Rowset implementation.
     */
    SqlRowSet queryForRowSet(String sql, Object... args);

    /**
     * Query given SQL to create a list of mapped objects from the result set of a
     * query.
     *
     * @param sql a SQL string.
     * @param rowMapper  the processor to map the row
     *
     * @return a list of mapped objects
     */
    <T> List<T> query(String sql, RowMapper<T> rowMapper);

    /**
     * Query given SQL to create a list of mapped objects from the result set of a
     * query.
     *
     * @param sql a SQL string.
     * @param args arguments to bind to the query (leaving it to the PreparedStatement to
     *             guess the corresponding sql type); may also contain
     *             {@link org.springframework.jdbc.core.SqlParameterValue}
     *             objects which indicate not only the argument value but also the sql type
     *             and optionally the scale.
     * @param rowMapper  the processor to map the row
     *
     * @return a list of mapped objects
     */
    <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper);

    /**
     * Query given SQL to create a list of mapped objects from the result set of a
     * query.
     *
     * @param timeoutSeconds timeout, in seconds, to execute the sql with
     * @param sql a SQL string.
     * @param args arguments to bind to the query (leaving it to the PreparedStatement to
     *             guess the corresponding sql type); may also contain
     *             {@link org.springframework.jdbc.core.SqlParameterValue}
     *             objects which indicate not only the argument value but also the sql type
     *             and optionally the scale.
     * @param rowMapper  the processor to map the row
     *
     * @return a list of mapped objects
     */
    <T> List<T> query(Long timeoutSeconds, String sql, Object[] args, RowMapper<T> rowMapper);

    /**
     * Fetch a single result object of the given type.
     *
     * @param sql SQL query to execute
     * @param requiredType the type that the result object is expected to match
     * @return the result object
     */
    <T> T queryForObject(String sql, Class<T> requiredType);

    /**
     * Fetch a single result object of the given type.
     *
     * @param sql SQL query to execute
     * @param args arguments to bind to the query
     * @param requiredType the type that the result object is expected to match
     * @return the result object
     */
    <T> T queryForObject(String sql, Object[] args, Class<T> requiredType);

    /**
     * Fetch a single result object mapped by the given row mapper.
     *
     * @param sql SQL query to execute
     * @param rowMapper  the processor to map the row
     * @return the result object
     */
    <T> T queryForObject(String sql, RowMapper<T> rowMapper);

    /**
     * Fetch a single result object mapped by the given row mapper.
     *
     * @param sql SQL query to execute
     * @param args arguments to bind to the query (leaving it to the PreparedStatement to
     *             guess the corresponding sql type); may also contain
     *             {@link org.springframework.jdbc.core.SqlParameterValue}
     *             objects which indicate not only the argument value but also the sql type and
     *             optionally the scale.
     * @param rowMapper the processor to map the row
     * @return  the result object
     */
    <T> T queryForObject(String sql, Object[] args, RowMapper<T> rowMapper);

    /**
     * Issue a single SQL update operation.
     *
     * @param sql a SQL String
     * @param args arguments to bind to the query
     * @return the number of rows affected
     */
    int update(String sql, Object... args);

    /**
     * Issue a single SQL update operation.
     *
     * @param timeoutSeconds timeout, in seconds, to execute the sql with
     * @param sql a SQL String
     * @param args arguments to bind to the query
     * @return the number of rows affected
     */
    int update(Long timeoutSeconds, String sql, Object... args);

    /**
     * Issue a single SQL execute, typically a DDL statement.
     *
     * @param sql static SQL to execute
     */
    void execute(String sql);
}
