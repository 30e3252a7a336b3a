/*
 * Holds when an activity was recorded and its class name, plus an id from
 * FileStorage.randomToken(10); SessionData later makes t relative to the session start.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;

public final class ActivityRecord {
    public long t;
    public String id;
    private String vc_class_name;

    public ActivityRecord(long t, String vc_class_name) {
        this.t = t;
        this.vc_class_name = vc_class_name;
        this.id = FileStorage.randomToken(10);
    }

    @Override
    public final String toString() {
        return "ActiveActivity{createdAt=" + this.t + ", vc_class_name='" + this.vc_class_name + '\'' + '}';
    }
}
