package com.torlenor.video.client;

/**
 * Compile-time build markers for the device profile.
 */
public final class BuildConfig {

    // Field from the project's build configuration
    public static final String API_BASE_URL = "https://h5.streamhost.example";
    public static final String APPLICATION_ID = "com.torlenor.video.client.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DEVICE_PROFILE = "tv";
    public static final String FLAVOR = "tv";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.1.2";
}
