/*
 * Two time units, DAY and SECOND, kept apart from the JDK's TimeUnit.
 */
package com.veldevel.backup.core.obsdk.enums;

public enum TimeUnit {
    DAY, SECOND
}
