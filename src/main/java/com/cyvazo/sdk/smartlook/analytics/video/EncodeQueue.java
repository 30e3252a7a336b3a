/*
 * Runs video encoding tasks one at a time, in the order they arrive. enqueue adds a VideoEncoder
 * that reports back to this queue. A task starts only when it is the queue's only entry, and each
 * result removes the head and tries the next task. Because VideoEncoder.encode reports its result
 * before returning, the next task starts inside that callback on the same thread.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.support.annotation.NonNull;

import com.cyvazo.sdk.smartlook.analytics.CacheManager;
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;

import java.util.LinkedList;
import java.util.Queue;

public final class EncodeQueue implements EncodeCallback {
    private Queue<EncodeTask> tasks = new LinkedList<>();

    public final void enqueue(@NonNull String sessionName, boolean isSessionEnd, int sessionIndex) {
        this.tasks.add(new VideoEncoder(sessionName, isSessionEnd, this, sessionIndex));
        startFirstTask();
    }

    private void startFirstTask() {
        if (this.tasks.size() == 1) {
            this.tasks.peek().encode();
        }
    }

    /**
     * Session-end results resume CacheManager's upload with the success value; all other
     * results go to ActivityTracker together with the session index.
     */
    private void dispatchResult(@NonNull String sessionName, boolean isSessionEnd, boolean success, int sessionIndex) {
        if (isSessionEnd) {
            CacheManager.resumeUpload(success);
        } else {
            ActivityTracker.handleRecordingFinished(sessionName, success, sessionIndex);
        }
    }

    private void finishCurrentTask() {
        this.tasks.poll();
        startFirstTask();
    }

    @Override
    public final void onEncodingSuccess(@NonNull String sessionName, boolean isSessionEnd, int sessionIndex) {
        FileStorage.getSessionPath("/video_images/" + sessionIndex + "/", sessionName);
        dispatchResult(sessionName, isSessionEnd, true, sessionIndex);
        finishCurrentTask();
    }

    @Override
    public final void onEncodingFailure(@NonNull String sessionName, boolean isSessionEnd, int sessionIndex) {
        dispatchResult(sessionName, isSessionEnd, false, sessionIndex);
        finishCurrentTask();
    }
}
