package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;

/**
 * Ends the current session once the app has gone to the background.
 */
public final class Flusher {
    /**
     * Stops the recording, which saves the last batch as the closing one and queues its video;
     * closes the event log, storing the pending events and uploading the cached batches unless
     * onBackground is set; then closes the session, so the next activity start opens a new one.
     */
    public static void flush(boolean onBackground) {
        String sessionName = SessionManager.getSessionName();
        ActivityTracker.stopRecordingForSession(false, sessionName, true);
        Tracker.flushAndSend(true, onBackground, sessionName);
        SessionManager.closeCurrentSession();
    }
}
