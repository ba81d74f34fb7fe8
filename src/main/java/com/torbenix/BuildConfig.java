package com.torbenix;

/**
 * Auto-generated build configuration. Do NOT edit.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torbenix";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "public";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.1.1";
    // Paywall enforced
    public static final boolean PAYWALL_ENFORCED = true;
}
