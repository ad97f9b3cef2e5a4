/*
 * Package names, held as String constants, that the backup code refers to.
 */
package com.veldevel.backup.core.constants;

public class OBPackageConstants {
    public static final String LIBAIO_RPM = "libaio";
    public static final String OCEANBASE_DATA_MAINTAIN_RPM = "oceanbase-data-maintain";
    public static final String OCEANBASE_HUAWEICLOUD_OBS_RPM = "oceanbase-huaweicloud-obs";
}
