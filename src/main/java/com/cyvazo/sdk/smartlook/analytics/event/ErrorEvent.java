package com.cyvazo.sdk.smartlook.analytics.event;

import org.json.JSONObject;

/**
 * An error the app reports, named by its type, with the device metadata and the error message.
 */
public final class ErrorEvent extends AnalyticsEvent {
    public ErrorEvent(String errorType, JSONObject deviceMetadata) {
        super(errorType, deviceMetadata);

        this.type = ERROR_EVENT_TYPE;
    }
}
