/*
 * An analytics event named by the app, carrying its JSON properties, typed custom.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import org.json.JSONObject;

public final class CustomEvent extends AnalyticsEvent {
    public CustomEvent(String name, JSONObject props) {
        super(name, props);

        this.type = CUSTOM_EVENT_TYPE;
    }
}
