/*
 * Constants shared across backup code: the sys tenant name and id, mode names, date patterns,
 * directory names, and String.format templates for backup set names, SQL-like descriptions, log
 * piece names and destination parameter strings.
 */
package com.veldevel.backup.core.constants;

public class BackupConstants {
    public static String SYS_TENANT_NAME = "sys";
    public static Long SYS_TENANT_ID = 1L;
    public static String MYSQL_MODE = "MYSQL";
    public static String ORACLE_MODE = "ORACLE";

    public static final String DEFAULT_PATH_SPLIT = "/";
    public static final String UNDER_SCORE = "_";
    public static final String YYYYMMDD_FORMAT = "yyyyMMdd";
    public static final String YYYY_MM_DD_HH_MM_SS_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Six S letters give a six-digit fraction of a second.
     */
    public static final String YYYY_MM_DD_HH_MM_SS_SSSSSS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    public static final String BASE_DATA_PREFIX = "base_data";
    public static final String BACKUP_SET_PREFIX = "backup_set";
    /**
     * The three backup set templates add one, two or three parts, so
     * String.format(BACKUP_SET_DETAILED_FORMAT, 3, "full") gives backup_set_3_full.
     */
    public static final String BACKUP_SET_SIMPLE_FORMAT = "backup_set_%d";
    public static final String BACKUP_SET_DETAILED_FORMAT = "backup_set_%d_%s";
    public static final String BACKUP_SET_WHOLE_FORMAT = "backup_set_%d_%s_%s";

    public static final String INCARNATION_DIR_NAME = "incarnation_1";
    public static final String TENANT_INCARNATION_DIR_NAME = "tenant_incarnation_1";
    public static final String FORMAT_DIR_NAME = "format";
    public static final String FORMAT_OBBAK_DIR_NAME = "format.obbak";

    public static final String DATA_DIR_NAME = "data";
    public static final String CLOG_DIR_NAME = "clog";

    public static final String PARAMETER_NAME_PATH = "path";

    public static final String BACKUP_DESCRIPTION_FORMAT = "ALTER BACKUP %s %s BY %s AT %s";

    public static final String RESTORE_DESCRIPTION_FORMAT = "ALTER RESTORE %s BY %s WITH restore_job_id=%d";

    /**
     * Filled with 1, 2 and "3" it gives 1_2_3, which BACKUP_PIECE_PATTERN matches; the pattern
     * matches only when the third part is all digits.
     */
    public static final String BACKUP_PIECE_FORMAT = "%d_%d_%s";

    public static final String BACKUP_PIECE_PATTERN = "\\d+_\\d+_\\d+";

    /**
     * Filled with 1001, 1 and 5 it gives piece_d1001r1p5, which BACKUP_OB4X_PIECE_PATTERN matches.
     */
    public static final String BACKUP_OB4X_PIECE_FORMAT = "piece_d%dr%dp%d";

    public static final String BACKUP_OB4X_PIECE_PATTERN = "piece_d\\d+r\\d+p\\d+";

    public static final String BACKUP_DEST_COMMON_PARAM_TEMPLATE = "host=%s&access_id=%s&access_key=%s";

    public static final String BACKUP_DEST_COS_PARAM_TEMPLATE = "host=%s&access_id=%s&access_key=%s&appid=%s";

    public static final String BACKUP_DEST_S3_PARAM_TEMPLATE = "host=%s&access_id=%s&access_key=%s&s3_region=%s";
}
