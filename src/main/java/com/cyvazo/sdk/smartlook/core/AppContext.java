package com.cyvazo.sdk.smartlook.core;

import android.app.Application;
import android.content.Context;

/**
 * The application the SDK runs in; init is called once at start, before anything else of the SDK.
 */
public final class AppContext {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }
}
