/*
 * Three root service job type groups: tenant, unit and server.
 */
package com.veldevel.backup.core.obsdk.enums;

public enum RootServiceJobTypeGroup {
    TENANT, UNIT, SERVER
}
