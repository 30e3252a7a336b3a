/*
 * Plain stand-in for the base class of Firebase's messaging service (see FirebaseMessaging): an
 * android Service that receives messages and new tokens. Nothing delivers them on its own: a test
 * or a caller builds a RemoteMessage and calls onMessageReceived on the app's service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
