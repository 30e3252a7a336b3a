/*
 * Plain stand-in for a Firebase message (see FirebaseMessaging), built from its data map and, for a
 * message that also carries a notification, the notification's title and body.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData;
    private final Notification mNotification;

    /** A data message; title and body are both null for a message without a notification. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        mData = Collections.unmodifiableMap(data);
        mNotification = title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static final class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
