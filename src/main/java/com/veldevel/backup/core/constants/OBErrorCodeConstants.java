/*
 * Int error codes for matching errors the database returns; each name gives the condition, such as
 * an unsupported feature, invalid config, a backup in progress or a disallowed operation.
 */
package com.veldevel.backup.core.constants;

public class OBErrorCodeConstants {

    public static final int OB_ERROR_CODE_NOT_SUPPORTED = 4007;

    public static final int OB_ERROR_CODE_INVALID_CONFIG = 4147;

    public static final int OB_ERROR_CODE_MYSQL_MODE_NOT_SUPPORTED = 1235;

    public static final int OB_ERROR_CODE_ORACLE_MODE_NOT_SUPPORTED = 500;

    public static final int OB_ERROR_CODE_BACKUP_IN_PROGRESS = 9036;

    public static final int OB_ERROR_CODE_TENANT_IN_RESTORING = 1062;

    public static final int OB_ERROR_CODE_OPERATION_NOT_ALLOWED = 4179;
}
