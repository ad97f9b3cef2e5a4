/*
 * Lists error codes as pairs of a numeric code and a dotted lookup key, both exposed through the
 * ErrorCode interface; the codes here sit in the 2000 range and concern replication tasks.
 */
package com.veldevel.backup.core.exception;

public enum ErrorCodes implements ErrorCode {

    REPLICATION_TASK_FAILED(2000, "error.replication.task.failed"),

    /**
     * 副本的集群上已存在同名规则
     **/
    REPLICATION_RULE_EXIST_BEFORE_TASK(2001, "error.replication.rule.exist.before.task"),
    ;

    private int code;

    private String key;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getKey() {
        return key;
    }

    ErrorCodes(int code, String key) {
        this.code = code;
        this.key = key;
    }
}
