/*
 * Plain stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is served only as
 * androidx releases that send to Google's servers). It keeps the screen, the user id and the
 * logged events in memory and writes them to the log; nothing is sent anywhere.
 * Only the members the app calls (FirebaseAnalyticsManager).
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /** The events logged so far, as "name" or "name {params}", oldest first. */
    public final List<String> events = new ArrayList<>();
    public String currentScreen;
    public String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        String event = params == null || params.isEmpty() ? name : name + " " + params;
        events.add(event);
        Log.d(TAG, "event " + event);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        Log.d(TAG, "screen " + screenName);
    }

    public void setUserId(String id) {
        userId = id;
        Log.d(TAG, "user " + id);
    }
}
