/*
 * Plain stand-in for Firebase Instance ID (served only as androidx releases that ask Google's
 * servers for the token). The token is made here, once per process, and handed out through the
 * served play-services-tasks Task, whose listeners run on the main looper as with the real one.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = "local-device-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult((InstanceIdResult) () -> mToken);
    }
}
