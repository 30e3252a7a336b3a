package com.galsalor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galsalor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "1.4.2";
    public static final String API_BASE_AUTH = "https://service.media-app.example/auth";
    public static final String API_BASE_CORE = "https://service.media-app.example/core/v1";
    public static final String FIREBASE_APP_ID = "FIREBASE_APP_ID_PLACEHOLDER";
    public static final String IMAGE_PREFIX_FILE = "https://image.media-app.example/";
    public static final String GALSALOR_WEBSITE = "https://www.media-app.example/";
    public static final String VIDEO_PREFIX_FILE = "https://stream.media-app.example/vod/_definst_/mp4:";
    public static final String VIDEO_PREFIX_SMIL = "https://stream.media-app.example/vod/_definst_/smil:";
}
