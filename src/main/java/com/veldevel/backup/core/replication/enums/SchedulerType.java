/*
 * Scheduler kinds; the factory compares against these to reject mixed types.
 */
package com.veldevel.backup.core.replication.enums;

public enum SchedulerType {

    SEMAPHORE_SCHEDULER
}
