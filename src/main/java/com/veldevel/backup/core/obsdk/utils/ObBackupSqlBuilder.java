/*
 * Turns task query parameter objects into SQL text for task lists and counts, and builds a
 * parameterised statement for backup storage info. Each buildWhereClauseList overload maps one
 * parameter type to ValueInfo conditions, and most of them then append the shared status and time
 * filters. buildWhereClause checks and escapes those values and joins them with "and". buildSql
 * then fills a three-slot template with the where, order-by and limit parts. buildObTaskSql and
 * buildObTaskCountSql pick the overload by runtime type and wrap the caller's template as a
 * subquery, while the storage-info builder appends "?" placeholders and returns the bound values
 * beside the SQL.
 */
package com.veldevel.backup.core.obsdk.utils;

import com.veldevel.backup.core.model.page.Pageable;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupSetQueryParam;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObBackupSqlBuilder {

    private static final Logger log = LoggerFactory.getLogger(ObBackupSqlBuilder.class);

    /**
     * 特殊字符：
     * ";"用于分割sql语句中的单独sql语句; "--"为注释
     */
    private static final String SPECIAL_SYMBOLS_SEMICOLON = ";";
    private static final String SPECIAL_SYMBOLS_ANNOTATION = "--";
    /**
     * Its last alternative accepts any non-empty text, so a whole-string match fails only when the
     * trimmed SQL is empty or holds a line break, since . does not match line terminators.
     */
    public static final Pattern PATTERN = Pattern.compile("^(.+)\\sand\\s(.+)|(.+)\\sor(.+)\\s|(.+)$");

    // 如果参数中含有特殊字符，则抛出异常
    private static void checkParameters(String param) {
        // A value containing "--" or ";" makes the call throw with the value in the message; other
        // values, including null, pass, because StringUtils.contains returns false for null.
        if (!StringUtils.contains(param, SPECIAL_SYMBOLS_ANNOTATION)
                && !StringUtils.contains(param, SPECIAL_SYMBOLS_SEMICOLON)) {
            return;
        }
        throw new RuntimeException(String.format("The %s parameter in the request SQL statement is invalid.", param));
    }

    /**
     * Replaces each clause's value list with escaped copies, so the ValueInfo objects the caller
     * passed are changed in place. For String clauses only the first value goes through
     * checkParameters while every value is escaped; List clauses check and escape all values;
     * clauses of any other class type are left as they are.
     */
    public static void checkAndEscapeWhereClauseList(List<ValueInfo> whereClauseList) {
        whereClauseList.forEach(whereClause -> {
            if (String.class == whereClause.getClassType()) {
                checkParameters(whereClause.getStringValueList().get(0));
                whereClause.setStringValueList(whereClause.getStringValueList()
                        .stream()
                        .map(SqlUtils::escapeStringValue)
                        .collect(Collectors.toList()));
            }
            else if (List.class == whereClause.getClassType()
                    && CollectionUtils.isNotEmpty(whereClause.getStringValueList())) {
                for (int i = 0; i < whereClause.getStringValueList().size(); i++) {
                    checkParameters(whereClause.getStringValueList()
                            .get(i));
                }
                whereClause.setStringValueList(whereClause.getStringValueList()
                        .stream()
                        .map(SqlUtils::escapeStringValue)
                        .collect(Collectors.toList()));
            }
        });
    }

    /**
     * The first clause opens with " where ", each later one with " and ", and each ends with a
     * space. An empty list yields an empty builder, so no where keyword appears in the final SQL.
     */
    public static StringBuilder buildWhereClause(List<ValueInfo> whereClauseList) {
        // 校验并转义处理入参
        checkAndEscapeWhereClauseList(whereClauseList);
        StringBuilder whereClauseBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(whereClauseList)) {
            whereClauseList.forEach(whereClause -> {
                // The builder is new, so its length tells whether a clause has already been
                // written.
                if (0 == whereClauseBuilder.length()) { whereClauseBuilder.append(" where "); }
                else { whereClauseBuilder.append(" and "); }
                String whereValue = "";
                // String values were escaped by the earlier step and are now wrapped in single
                // quotes.
                if (String.class == whereClause.getClassType()) { whereValue = "'" + whereClause.getStringValueList()
                        .get(0) + "'"; }
                else if (List.class == whereClause.getClassType()) {
                    // List values become a parenthesised comma list of quoted items, e.g. [A, B]
                    // gives " ('A','B' )"; an empty or null list leaves whereValue empty, so only
                    // the name and operator are written.
                    List<String> newValueList = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(whereClause.getStringValueList())) {
                        newValueList = whereClause.getStringValueList()
                                .stream()
                                .map(value -> StringUtils.wrap(value, "'"))
                                .collect(Collectors.toList());
                    }
                    if (CollectionUtils.isNotEmpty(newValueList)) {
                        whereValue = " (" + StringUtils.join(newValueList, ",") + " )";
                    }
                }
                else { whereValue = whereClause.getStringValueList()
                        .get(0); }
                // Worked trace: [backup_set_id String [7] "=", status List [A, B] "in"] gives "
                // where backup_set_id = '7'  and status in  ('A','B' ) ".
                whereClauseBuilder.append(whereClause.getName())
                        .append(" ")
                        .append(whereClause.getOperator())
                        .append(" ")
                        .append(whereValue)
                        .append(" ");
            });
        }
        return whereClauseBuilder;
    }

    public static String buildLimitClause(int pageNumber, int pageSize) {
        // pageNumber counts from zero, so the offset is pageNumber * pageSize: page 2 with size 10
        // gives " limit 20,10". A page size of zero or less yields an empty string, meaning no
        // limit.
        return pageSize > 0 ? " limit " + pageNumber * pageSize + "," + pageSize : "";
    }

    /**
     * The template needs three %s slots, filled in order with the where, order-by and limit text;
     * the result is trimmed and must match PATTERN, or a RuntimeException carrying the SQL is
     * thrown.
     */
    public static String buildSql(String template, StringBuilder whereClauseBuilder, String orderByClause,
            String limitClause) {
        // The array is passed as the varargs of String.format, so each element fills one slot.
        String[] clauses = {whereClauseBuilder.toString(), orderByClause, limitClause};
        String sql = String.format(template, clauses)
                .trim();
        Matcher m = PATTERN.matcher(sql);
        if (!m.matches()) {
            throw new RuntimeException(String.format("The request SQL statement %s is invalid.", sql));
        }
        return sql;
    }

    /**
     * Adds the filters shared by most task types: an in-list on status when statuses are given,
     * and bounds taken from the start and end times. Both bounds compare start_time, so together
     * they select tasks that began inside the closed range.
     */
    public static List<ValueInfo> buildCommonWhereClauseList(ObTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        // SimpleDateFormat is not thread-safe, so each call builds its own local instance.
        // Timestamp.valueOf and format both use the JVM default zone, so the text carries the
        // wall-clock fields of the LocalDateTime.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            whereClauseList.add(new ValueInfo("status", List.class, queryParam.getStatusList(), "in"));
        }
        if (queryParam.getStartTime() != null) {
            whereClauseList.add(new ValueInfo("start_time", String.class,
                    Collections.singletonList(dateFormat.format(Timestamp.valueOf(queryParam.getStartTime()
                            .toLocalDateTime()))),
                    ">="));
        }
        if (queryParam.getEndTime() != null) {
            whereClauseList.add(new ValueInfo("start_time", String.class,
                    Collections.singletonList(dateFormat.format(Timestamp.valueOf(queryParam.getEndTime()
                            .toLocalDateTime()))),
                    "<="));
        }
        return whereClauseList;
    }

    /**
     * The backup set id is turned to text and quoted as a String clause, and it comes before the
     * shared filters.
     */
    public static List<ValueInfo> buildWhereClauseList(ObBackupTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (queryParam.getBackupSetId() != null) {
            whereClauseList.add(new ValueInfo("backup_set_id", String.class,
                    Collections.singletonList(String.valueOf(queryParam.getBackupSetId())),
                    "="));
        }
        whereClauseList.addAll(buildCommonWhereClauseList(queryParam));
        return whereClauseList;
    }

    /**
     * The tenant name compares as a quoted string. job_id is tagged Long.class, so it is inserted
     * unquoted and skipped by the checking and escaping step.
     */
    public static List<ValueInfo> buildWhereClauseList(ObRestoreTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (queryParam.getRestoreTenantName() != null) {
            whereClauseList.add(new ValueInfo("restore_tenant_name", String.class,
                    Collections.singletonList(String.valueOf(queryParam.getRestoreTenantName())),
                    "="));
        }
        if (queryParam.getJobId() != null) {
            whereClauseList.add(new ValueInfo("job_id", Long.class,
                    Collections.singletonList(String.valueOf(queryParam.getJobId())),
                    "="));
        }
        whereClauseList.addAll(buildCommonWhereClauseList(queryParam));
        return whereClauseList;
    }

    /**
     * The target and auxiliary tenant names are exact-match string filters; a null name adds no
     * clause.
     */
    public static List<ValueInfo> buildWhereClauseList(ObRecoverTableTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (queryParam.getTargetTenantName() != null) {
            whereClauseList.add(new ValueInfo("target_tenant_name", String.class,
                    Collections.singletonList(queryParam.getTargetTenantName()),
                    "="));
        }
        if (queryParam.getAuxTenantName() != null) {
            whereClauseList.add(new ValueInfo("aux_tenant_name", String.class,
                    Collections.singletonList(queryParam.getAuxTenantName()),
                    "="));
        }
        whereClauseList.addAll(buildCommonWhereClauseList(queryParam));
        return whereClauseList;
    }

    /**
     * Log backup tasks do not use the shared list: the status filter is rebuilt here, and the time
     * bounds compare min_first_time instead of start_time.
     */
    public static List<ValueInfo> buildWhereClauseList(ObLogBackupTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            whereClauseList.add(new ValueInfo("status", List.class, queryParam.getStatusList(), "in"));
        }
        if (queryParam.getStartTime() != null) {
            whereClauseList.add(new ValueInfo("min_first_time", String.class,
                    Collections.singletonList(dateFormat.format(Timestamp.valueOf(queryParam.getStartTime()
                            .toLocalDateTime()))),
                    ">="));
        }
        if (queryParam.getEndTime() != null) {
            whereClauseList.add(new ValueInfo("min_first_time", String.class,
                    Collections.singletonList(dateFormat.format(Timestamp.valueOf(queryParam.getEndTime()
                            .toLocalDateTime()))),
                    "<="));
        }
        return whereClauseList;
    }

    /**
     * Backup sets filter on file_status here, then still append the shared status and start_time
     * filters.
     */
    public static List<ValueInfo> buildWhereClauseList(ObTenantBackupSetQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(queryParam.getFileStatusList())) {
            whereClauseList.add(new ValueInfo("file_status", List.class, queryParam.getFileStatusList(), "in"));
        }
        if (queryParam.getTenantId() != null) {
            whereClauseList.add(new ValueInfo("tenant_id", String.class,
                    Collections.singletonList(String.valueOf(queryParam.getTenantId())),
                    "="));
        }
        whereClauseList.addAll(buildCommonWhereClauseList(queryParam));
        return whereClauseList;
    }

    /**
     * task_type is added only when non-empty, so an empty string adds no filter, unlike the null
     * check used for tenant_id.
     */
    public static List<ValueInfo> buildWhereClauseList(ObBackupDeleteTaskQueryParam queryParam) {
        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (StringUtils.isNotEmpty(queryParam.getTaskType())) {
            whereClauseList.add(new ValueInfo("task_type", String.class,
                    Collections.singletonList(queryParam.getTaskType()),
                    "="));
        }
        if (queryParam.getTenantId() != null) {
            whereClauseList.add(new ValueInfo("tenant_id", String.class,
                    Collections.singletonList(String.valueOf(queryParam.getTenantId())),
                    "="));
        }
        whereClauseList.addAll(buildCommonWhereClauseList(queryParam));
        return whereClauseList;
    }

    /**
     * The caller's SQL becomes a derived table, so the column names in the where clause refer to
     * its result set. The where list is chosen by runtime type in a fixed order, with the shared
     * filters as the fallback for any other subtype; the order-by slot is always empty.
     */
    public static String buildObTaskSql(String template, ObTaskQueryParam queryParam) {
        String formatTemplate = "select * from (" + template + ") %s %s %s";
        List<ValueInfo> whereClauseList;
        if (queryParam instanceof ObBackupTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObBackupTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObRestoreTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObRestoreTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObLogBackupTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObLogBackupTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObRecoverTableTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObRecoverTableTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObTenantBackupSetQueryParam) {
            whereClauseList = buildWhereClauseList((ObTenantBackupSetQueryParam) queryParam);
        }
        else if (queryParam instanceof ObBackupDeleteTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObBackupDeleteTaskQueryParam) queryParam);
        }
        else { whereClauseList = buildCommonWhereClauseList(queryParam); }
        StringBuilder whereClauseBuilder = buildWhereClause(whereClauseList);
        Pageable pageable = queryParam.getPageable();
        String limitClause;
        // A limit is added only for a paged Pageable; a null or unpaged one returns every matching
        // row.
        if (pageable != null && pageable.isPaged()) {
            limitClause = buildLimitClause(pageable.getPageNumber(), pageable.getPageSize());
        }
        else { limitClause = ""; }
        return buildSql(formatTemplate, whereClauseBuilder, "", limitClause);
    }

    /**
     * Uses the same filter dispatch as buildObTaskSql but passes no limit, so the count covers all
     * matching rows rather than one page.
     */
    public static String buildObTaskCountSql(String template, ObTaskQueryParam queryParam) {
        String formatTemplate = "select count(*) from (" + template + ") %s %s %s";
        List<ValueInfo> whereClauseList;
        if (queryParam instanceof ObBackupTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObBackupTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObRestoreTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObRestoreTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObLogBackupTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObLogBackupTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObRecoverTableTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObRecoverTableTaskQueryParam) queryParam);
        }
        else if (queryParam instanceof ObTenantBackupSetQueryParam) {
            whereClauseList = buildWhereClauseList((ObTenantBackupSetQueryParam) queryParam);
        }
        else if (queryParam instanceof ObBackupDeleteTaskQueryParam) {
            whereClauseList = buildWhereClauseList((ObBackupDeleteTaskQueryParam) queryParam);
        }
        else { whereClauseList = buildCommonWhereClauseList(queryParam); }
        StringBuilder whereClauseBuilder = buildWhereClause(whereClauseList);
        return buildSql(formatTemplate, whereClauseBuilder, "", "");
    }

    /**
     * Returns SQL with ? placeholders and the values to bind, in placeholder order, e.g. tenant id
     * 1001 and path p give "... WHERE 1 = 1 AND TENANT_ID = ? AND PATH = ?" with [1001, p].
     */
    public static Pair<String, List<Object>> buildObBackupStorageInfo(String template,
            ObBackupStorageInfoQueryParam param) {
        // 参数对象为空时直接返回原始sql
        if (param == null) {
            return Pair.of(template, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder(template);
        // The always-true condition lets each optional filter start with AND whatever comes before
        // it; with no filters set, the SQL keeps only this condition and the list is empty.
        sql.append(" WHERE 1 = 1");
        if (param.getTenantId() != null) {
            sql.append(" AND TENANT_ID = ?");
            params.add(param.getTenantId());
        }
        // Path and destination type are skipped when null or empty; their values are bound as
        // parameters rather than written into the SQL text, so they do not pass through the
        // escaping used above.
        if (StringUtils.isNotEmpty(param.getPath())) {
            sql.append(" AND PATH = ?");
            params.add(param.getPath());
        }
        if (StringUtils.isNotEmpty(param.getDestType())) {
            sql.append(" AND DEST_TYPE = ?");
            params.add(param.getDestType());
        }
        return Pair.of(sql.toString(), params);
    }

}
