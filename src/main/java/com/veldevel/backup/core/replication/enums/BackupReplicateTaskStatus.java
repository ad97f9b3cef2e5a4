/*
 * Lifecycle states of a replication task; tasks are constructed with BEGINNING.
 */
package com.veldevel.backup.core.replication.enums;

public enum BackupReplicateTaskStatus {

    BEGINNING,

    RUNNING,

    SUCCESS,

    FAILED,

    CANCELED
}
