/*
 * Holds shared constants: version strings for the profile exchange, profile sync and OTA APIs,
 * platform name and version, a brand service class name, a log tag, and millisecond durations.
 */
package com.valmelia.hap;

public class C {
    //API call versions
    public static final String PROFILE_EXCHANGE_API_VERSION = "6.0";
    public static final String PROFILE_SYNC_API_VERSION = "2.0";
    public static final String HUP_OTA_API_VERSION = "1.0";
    //Platform name and version.
    public static final String HAP_PLATFORM_NAME = "ANDROID";
    public static final String HAP_PLATFORM_VERSION = "2.0.0";
    public static final String SERVICE_BRAND = "com.valmelia.hap.HapBrandFcac";
    public static final String TAG_KPI = "KPI";
    public static final long MILS_SECOND = 1000L;
    /**
     * Each duration builds on the previous one: MILS_DAY = 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    public static final long MILS_MINUTE = MILS_SECOND * 60;
    public static final long MILS_HOUR = MILS_MINUTE * 60;
    public static final long MILS_DAY = MILS_HOUR * 24;
}
