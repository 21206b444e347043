package com.lormerix.tv;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lormerix.tv";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.6.8";
    public static final int VERSION_CODE = 22;
    public static final String API_BASE_URL = "https://api.vendor.example/api/v1";
}
