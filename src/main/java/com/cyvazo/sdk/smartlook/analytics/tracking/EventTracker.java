package com.cyvazo.sdk.smartlook.analytics.tracking;

public final class EventTracker {
    /**
     * A new session reopens the event log that the previous session's close shut.
     */
    public static void onSessionStart() {
        Tracker.resetWriteClosed();
    }
}
