/*
 * Plain stand-in for Firebase Cloud Messaging (served only as androidx releases that need Google's
 * servers). Topic subscriptions are kept in memory; messages reach the app only when a RemoteMessage
 * is built and handed to its FirebaseMessagingService. Only the members the app calls (MainActivity).
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    /** The topics this device is subscribed to. */
    public final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
