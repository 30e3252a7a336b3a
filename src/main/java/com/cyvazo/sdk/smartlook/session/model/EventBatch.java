/*
 * Wraps a list of analytics events as one body, keeping the caller's list itself.
 */
package com.cyvazo.sdk.smartlook.session.model;

import com.cyvazo.sdk.smartlook.analytics.event.AnalyticsEvent;

import java.util.ArrayList;

public final class EventBatch {
    public ArrayList<AnalyticsEvent> events;

    public EventBatch(ArrayList<AnalyticsEvent> events) {
        this.events = events;
    }
}
