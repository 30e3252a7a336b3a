/*
 * Uploads session folders left on disk by earlier runs, one at a time. loadCachedSessions fills a
 * queue with the names of the subfolders of files/sessions, leaving out the running session, and
 * then starts the head of the queue. Each popped name becomes a SessionCache stored in
 * currentSession. Network callbacks reach that cache through the static methods here. When the
 * cache deletes its folder it calls processNextSession, so sessions are handled strictly in queue
 * order and only one is active at a time.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.core.AppContext;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;

import java.io.File;
import java.util.ArrayList;

public final class CacheManager {
    /**
     * The cache now being uploaded. It is replaced on each pop and is not cleared when the queue
     * runs out, so it keeps pointing at the last cache.
     */
    private static SessionCache currentSession;
    /**
     * Pending folder names, consumed from the front; null until a listing of the sessions
     * directory succeeds.
     */
    private static ArrayList<String> sessionList;

    public static void loadCachedSessions() {
        String sessionsPath = AppContext.getContext().getFilesDir() + "/sessions/";
        File file = new File(sessionsPath);
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                // A successful listing replaces any leftover queue rather than appending to it.
                sessionList = new ArrayList<>();
                for (File sessionDir : listFiles) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" : CACHE : CacheHandler looking at : ");
                    sb.append(sessionDir.getName());
                    // the running session is not treated as cached
                    if (!sessionDir.getName().equals(SessionManager.getSessionName())) {
                        sessionList.add(sessionDir.getName());
                    }
                }
            }
        }
        // Runs even when the directory is missing; the null and size checks in processNextSession
        // then make it a no-op.
        processNextSession();
    }

    public static void processNextSession() {
        ArrayList<String> arrayList = sessionList;
        if (arrayList != null && arrayList.size() > 0) {
            // remove(0) pops the head: a queue [a, b] starts a and leaves [b].
            processSession(sessionList.remove(0));
        }
    }

    private static void processSession(@NonNull String sessionId) {
        currentSession = new SessionCache(sessionId);
        currentSession.start();
    }

    /**
     * true continues with the video uploads; false deletes this session's video folder and goes
     * straight to the analytics.
     */
    public static void resumeUpload(boolean uploadVideos) {
        if (uploadVideos) {
            currentSession.uploadPendingVideos();
        } else {
            currentSession.clearVideoCache();
            currentSession.uploadPendingAnalytics();
        }
    }

    /**
     * true deletes the whole session and advances the queue; false uploads the next finished video
     * of the same session.
     */
    public static void onVideoUploaded(boolean sessionDone) {
        SessionCache sessionCache = currentSession;
        if (sessionCache != null) {
            if (sessionDone) {
                sessionCache.finishSession();
            } else {
                sessionCache.uploadPendingVideos();
            }
        }
    }

    public static void uploadAnalytics() {
        SessionCache sessionCache = currentSession;
        if (sessionCache != null) {
            sessionCache.uploadPendingAnalytics();
        }
    }

    public static void setInitResponse(@NonNull InitResponse initResponse) {
        SessionCache sessionCache = currentSession;
        if (sessionCache != null) {
            sessionCache.setSessionInfo(initResponse);
        }
    }

    public static void addFindResponse(@NonNull FindResponse findResponse, String recordingId) {
        SessionCache sessionCache = currentSession;
        if (sessionCache != null) {
            sessionCache.addRecordingInfo(findResponse, recordingId);
        }
    }

    /**
     * Returns null while no cache is active.
     */
    public static InitResponse getInitResponse() {
        SessionCache sessionCache = currentSession;
        if (sessionCache == null) {
            return null;
        }
        return sessionCache.getSessionInfo();
    }

    public static FindResponse getFindResponse(String recordingId) {
        SessionCache sessionCache = currentSession;
        if (sessionCache == null) {
            return null;
        }
        return sessionCache.getRecordingInfo(recordingId);
    }

    /**
     * Yields the sid of one stored recording info of the current cache, or null if it has none.
     */
    public static String getSessionId() {
        return currentSession.getSessionId();
    }

    public static void onSessionFinished() {
        processNextSession();
    }
}
