/*
 * Database version strings as named constants; values have two, three or four dot-separated
 * numbers, and the last one also carries a hyphenated build suffix.
 */
package com.veldevel.backup.core.constants;

public class OBVersionConstants {
    public static final String OB_VERSION_05 = "0.5";
    public static final String OB_VERSION_220 = "2.2.0";
    public static final String OB_VERSION_2271 = "2.2.71";
    public static final String OB_VERSION_2274 = "2.2.74";
    public static final String OB_VERSION_2276 = "2.2.76";
    public static final String OB_VERSION_2277 = "2.2.77";
    public static final String OB_VERSION_300 = "3.0.0";
    public static final String OB_VERSION_312 = "3.1.2";
    public static final String OB_VERSION_322 = "3.2.2";
    public static final String OB_VERSION_3247 = "3.2.4.7";
    public static final String OB_VERSION_4000 = "4.0.0.0";
    public static final String OB_VERSION_4100 = "4.1.0.0";
    public static final String OB_VERSION_4200 = "4.2.0.0";
    public static final String OB_VERSION_4210 = "4.2.1.0";
    public static final String OB_VERSION_4213 = "4.2.1.3";
    public static final String OB_VERSION_4217 = "4.2.1.7";
    public static final String OB_VERSION_4219 = "4.2.1.9";
    public static final String OB_VERSION_42111 = "4.2.1.11";
    public static final String OB_VERSION_4220 = "4.2.2.0";
    public static final String OB_VERSION_4230 = "4.2.3.0";
    public static final String OB_VERSION_4231 = "4.2.3.1";
    public static final String OB_VERSION_4252 = "4.2.5.2";
    public static final String OB_VERSION_4300 = "4.3.0.0";
    public static final String OB_VERSION_4310 = "4.3.1.0";
    public static final String OB_VERSION_4330 = "4.3.3.0";
    public static final String OB_VERSION_4350 = "4.3.5.0";
    public static final String OB_VERSION_4352 = "4.3.5.2";
    public static final String OB_VERSION_4510 = "4.5.1.0";

    // 3.2.3 minor 2 and above support obs backup
    public static final String OB_VERSION_3232_MIN_SUPPORT_OBS_BACKUP = "3.2.3.2-105000062022090916";
}
