/*
 * Two restore methods, full and quick, as lowercase constants.
 */
package com.veldevel.backup.core.obsdk.enums;

public enum RestoreMethod {
    full, quick
}
