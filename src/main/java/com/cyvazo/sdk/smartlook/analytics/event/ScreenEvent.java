/*
 * Records an activity shown on screen, with its id and name as the page.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

public final class ScreenEvent extends AnalyticsEvent {
    public ScreenEvent(String name, String activityId, String activityName) {
        super(name, null);

        this.type = SCREEN_EVENT_TYPE;
        this.id = activityId;
        this.pageUrl = activityName;

        // Milliseconds since the session start rather than clock time, e.g. now 4500 and start
        // 1000 give 3500.
        this.time = System.currentTimeMillis() - SessionManager.getStart();
    }
}
