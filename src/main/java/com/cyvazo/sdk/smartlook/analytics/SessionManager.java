/*
 * Static entry point for the live recording session. It holds at most one current SessionInstance
 * and a map of closed ones keyed by session name. startSession creates an instance only when none
 * exists. Most methods forward to the current instance and return null, false or 0, or do nothing,
 * when there is none. getOrientation, getSessionName, getRootView, getActivity, getSensitiveViews,
 * finishRecording, isRecordingReady, isAnalyticsOnlyRecording and getRecordCounter dereference it
 * directly and need an active session. closeCurrentSession moves the current instance into the
 * map, so a later startSession begins a fresh one while getSession can still reach the closed one.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.events.GestureEvent;
import com.cyvazo.sdk.smartlook.analytics.events.TouchPoint;
import com.cyvazo.sdk.smartlook.analytics.tracking.EventTracker;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SessionManager {
    private static SessionInstance currentSession;
    /**
     * Closed sessions by name; no method here removes entries.
     */
    private static HashMap<String, SessionInstance> sessions = new HashMap<>();

    public static void startSession() {
        if (currentSession == null) {
            // EventTracker is notified before the new instance is built and started.
            EventTracker.onSessionStart();
            currentSession = new SessionInstance(false);
            currentSession.startSession();
        }
    }

    public static void trackActivity(Activity activity) {
        if (currentSession != null) {
            currentSession.trackActivity(activity);
        }
    }

    public static void addSelector(GestureEvent gestureEvent) {
        if (currentSession != null) {
            currentSession.addSelector(gestureEvent);
        }
    }

    public static void addTouch(TouchPoint touchPoint) {
        if (currentSession != null) {
            currentSession.addTouch(touchPoint);
        }
    }

    public static void addSensitiveView(View view) {
        if (currentSession != null) {
            currentSession.addSensitiveView(view);
        }
    }

    public static void saveSession(boolean isClosing) {
        if (currentSession != null) {
            currentSession.saveSession(isClosing);
        }
    }

    public static boolean hasActiveSessions() {
        // true while the current session is in its closing state, or when any closed session is
        // still kept.
        return (currentSession != null && currentSession.isClosing()) || sessions.size() > 0;
    }

    public static void closeCurrentSession() {
        // Needs a current session; a second close under the same name replaces the earlier map
        // entry.
        sessions.put(currentSession.getSessionName(), currentSession);
        currentSession = null;
        Iterator<Map.Entry<String, SessionInstance>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SessionInstance> entry = it.next();
            StringBuilder sb = new StringBuilder();
            sb.append(" : Session cleaned : hashmap objects :");
            sb.append(entry.getValue().toString());
        }
    }

    public static SessionInstance getSession(String sessionName) {
        SessionInstance sessionRecord = sessions.get(sessionName);
        // Falls back to the current session, possibly null, when no closed session has that name,
        // so callers cannot tell which one they got.
        return sessionRecord != null ? sessionRecord : currentSession;
    }

    public static int getOrientation() {
        return currentSession.getOrientation();
    }

    public static long getStart() {
        if (currentSession == null) {
            // 0 signals that no session has started.
            return 0;
        }
        return currentSession.getStart();
    }

    public static ArrayList<WeakReference<View>> getSensitiveViews() {
        return currentSession.getSensitiveViews();
    }

    public static String getSessionName() {
        return currentSession.getSessionName();
    }

    public static View getRootView() {
        return currentSession.getRootView();
    }

    public static Activity getActivity() {
        return currentSession.getActivity();
    }

    public static void finishRecording(String recordingId) {
        currentSession.finishRecording(recordingId);
    }

    public static void setInitUserResponse(@NonNull InitResponse initResponse) {
        if (currentSession != null) {
            currentSession.setInitUserResponse(initResponse);
        }
    }

    public static InitResponse getInitUserResponse() {
        if (currentSession == null) {
            return null;
        }
        return currentSession.getInitUserResponse();
    }

    public static void setInitRecordingResponse(@NonNull FindResponse findResponse, String recordingId) {
        if (currentSession != null) {
            currentSession.setInitRecordingResponse(findResponse, recordingId);
        }
    }

    public static FindResponse getInitRecordingResponse(String recordingId) {
        if (currentSession == null) {
            return null;
        }
        return currentSession.getInitRecordingResponse(recordingId);
    }

    public static String getSessionId() {
        if (currentSession == null) {
            return null;
        }
        return currentSession.getSessionId();
    }

    public static boolean isRecordingAllowed() {
        if (currentSession == null) {
            // Without a session, recording and analytics both count as not allowed.
            return false;
        }
        return currentSession.isRecordingAllowed();
    }

    public static boolean isAnalyticsAllowed() {
        if (currentSession == null) {
            return false;
        }
        return currentSession.isAnalyticsAllowed();
    }

    public static boolean hasCurrentRecording() {
        if (currentSession == null) {
            return false;
        }
        return currentSession.hasCurrentRecording();
    }

    public static boolean hasRecordingFor(String recordingId) {
        if (currentSession == null) {
            return false;
        }
        return currentSession.hasRecordingFor(recordingId);
    }

    public static boolean isRecordingReady(int index) {
        return currentSession.isRecordingReady(index);
    }

    public static boolean isAnalyticsOnlyRecording(int index) {
        return currentSession.isAnalyticsOnlyRecording(index);
    }

    public static int getRecordCounter() {
        return currentSession.getRecordCounter();
    }

    public static void markVideoStart() {
        if (currentSession != null) {
            currentSession.markVideoStart();
        }
    }
}
