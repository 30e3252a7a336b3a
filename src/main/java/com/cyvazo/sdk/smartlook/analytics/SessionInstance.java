/*
 * Collects one recording session's in-memory interaction data (visited activities, gesture
 * selectors, touches, orientation changes and sensitive views) and writes it to storage in
 * numbered segments. Each saveSession call serializes the current buffers with Gson into a
 * per-segment folder and advances recordCounter. Unless the session is closing, it then starts a
 * fresh segment that keeps only the last orientation. Server replies arrive through
 * setInitUserResponse and setInitRecordingResponse; both are persisted beside the session, and
 * recording replies are keyed by segment number, with verifyRecordings requesting the next missing
 * one after each reply. Permission checks combine the server's flags with device conditions.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.tracking.Tracker;
import com.cyvazo.sdk.smartlook.analytics.events.ActivityRecord;
import com.cyvazo.sdk.smartlook.analytics.events.GestureEvent;
import com.cyvazo.sdk.smartlook.analytics.events.OrientationRecord;
import com.cyvazo.sdk.smartlook.analytics.events.SessionData;
import com.cyvazo.sdk.smartlook.analytics.events.TouchPoint;
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;
import com.cyvazo.sdk.smartlook.recording.DataUploader;
import com.cyvazo.sdk.smartlook.recording.SessionRequests;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class SessionInstance {

    // list of active activities
    private ArrayList<ActivityRecord> activities = new ArrayList<>();

    /**
     * Per-segment buffers: saveSession replaces these lists with new empty ones after writing
     * them, so references handed out earlier keep the old segment's data.
     */
    private ArrayList<GestureEvent> selectors = new ArrayList<>();
    private ArrayList<TouchPoint> touches = new ArrayList<>();
    private ArrayList<OrientationRecord> orientation_events = new ArrayList<>();

    // weak reference to the currently shown activity
    private WeakReference<Activity> weakActivity = null;

    // weak references to the sensitive views
    private ArrayList<WeakReference<View>> sensitiveViews = new ArrayList<>();

    // time of session start
    private long start = 0;
    /**
     * Zero means no video frame has been marked in the current segment; markVideoStart sets it
     * once and saveSession resets it to zero.
     */
    private long videoStart = 0;

    // session unique identifier
    private String sessionName = FileStorage.randomAlphanumeric(18);

    /**
     * Stays null until the server answers; while null, the permission checks fall back to true and
     * the has-recording queries return false.
     */
    private InitResponse initUserResponse;
    /**
     * Keyed by record counter as a decimal string, e.g. "0", "1", so integer counters must go
     * through String.valueOf before lookup.
     */
    private HashMap<String, FindResponse> initRecordingResponses = new HashMap<>();

    /**
     * Set only by saveSession(true) and never cleared here.
     */
    private boolean isClosing = false;
    /**
     * Index of the segment being collected; it names the storage folders and is incremented after
     * each save.
     */
    private int recordCounter = 0;
    private boolean isBackgroundSession = false;

    /**
     * @param isBackgroundSession - flag for background session
     */
    public SessionInstance(boolean isBackgroundSession) {
        // The flag is only stored here and read back through isBackgroundSessionFlag.
        this.isBackgroundSession = isBackgroundSession;
    }

    public final void startSession() {
        long startTime = System.currentTimeMillis();

        // Only the first call does any work; saveSession later sets start to the current time, so
        // it never returns to zero and repeated calls stay no-ops.
        if (this.start == 0) {
            SessionRequests.initSession(false);

            CacheManager.loadCachedSessions();

            this.start = startTime;
        }
    }

    /**
     * Records the currently shown activity.
     */
    public final void trackActivity(Activity act) {
        // One timestamp is shared by the activity record and any orientation record created in the
        // same call.
        long timestamp = System.currentTimeMillis();

        // create a model instance
        ActivityRecord activityRecord = new ActivityRecord(timestamp, act.getClass().getSimpleName());

        this.activities.add(activityRecord);

        // do the tracking
        Tracker.trackScreenEvent("Screen", activityRecord.id, act.getClass().getSimpleName());

        // Held weakly so the activity can still be garbage-collected; after that, get() returns
        // null.
        this.weakActivity = new WeakReference<>(act);

        int orientation;
        // Display rotations 1 and 3 are kept as they are; any other value, including 2, is stored
        // as 0.
        switch (act.getWindowManager().getDefaultDisplay().getRotation()) {
            case 1: {
                orientation = 1;
                break;
            }
            case 3: {
                orientation = 3;
                break;
            }
            default:
                orientation = 0;
                break;
        }

        // A record is added only when the list is empty or the orientation differs from the last
        // one, e.g. rotations 0, 0, 1 yield records 0 and 1.
        if (this.orientation_events.size() == 0 || this.orientation_events.get(this.orientation_events.size() - 1).orientation != orientation) {

            // add the orientation to the record stack
            OrientationRecord orientationRecord = new OrientationRecord(timestamp, orientation);
            this.orientation_events.add(orientationRecord);
        }
    }

    public final void addSelector(GestureEvent selector) {
        this.selectors.add(selector);
    }

    public final void addTouch(TouchPoint touch) {
        this.touches.add(touch);
    }

    public final void addSensitiveView(View view) {
        this.sensitiveViews.add(new WeakReference<>(view));
    }

    public final ArrayList<WeakReference<View>> getSensitiveViews() {
        return this.sensitiveViews;
    }

    /**
     * Reads the last orientation record, so trackActivity must have run at least once; codes map
     * to degrees 1→90, 2→180, 3→270, anything else→0.
     */
    public final int getOrientation() {
        int orientation;
        switch (this.orientation_events.get(this.orientation_events.size() - 1).orientation) {
            case 1:
                orientation = 90;
                break;
            case 2:
                orientation = 180;
                break;
            case 3:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    public final long getStart() {
        return this.start;
    }

    public final String getSessionName() {
        return this.sessionName;
    }

    public final View getRootView() {
        // Expects trackActivity to have run and the activity to still be alive, since neither
        // weakActivity nor its referent is checked for null.
        return this.weakActivity.get().getWindow().peekDecorView().getRootView();
    }

    public final Activity getActivity() {
        if (this.weakActivity == null)
            return null;
        else
            return this.weakActivity.get();
    }

    public final void markVideoStart() {
        // Keeps only the first mark in a segment; later calls leave the value until saveSession
        // resets it to zero.
        if (this.videoStart == 0)
            this.videoStart = System.currentTimeMillis();
    }

    public final void saveSession(boolean isClosing) {
        // The current time is passed as the segment's end, alongside start and videoStart.
        SessionData session_data = new SessionData(this.touches, this.selectors, this.activities, System.currentTimeMillis(), this.start, this.orientation_events, this.sessionName, this.recordCounter, this.videoStart);

        // Each segment gets its own folder, e.g. with recordCounter 0 the data lands in
        // "/session/0/session.txt" under this session's path.
        String base_append = "/session/" + this.recordCounter + "/";

        File f = new File(FileStorage.getSessionPath(base_append, this.sessionName));
        " : saving session to : ".concat(String.valueOf(f.getPath()));
        String concat = FileStorage.getSessionPath(base_append, this.sessionName).concat("session.txt");
        FileStorage.writeFile(new Gson().toJson(session_data), concat);

        " : serialized data : ".concat(String.valueOf(new Gson().toJson(session_data)));

        // Incremented before the closing check, so a closing save also advances the counter.
        this.recordCounter = this.recordCounter + 1;

        if (isClosing) {
            this.isClosing = isClosing;
        } else {
            // Recording replies are only requested once the user init reply exists.
            if (this.initUserResponse != null) {
                this.verifyRecordings();
            }
            // reset the session
            this.start = System.currentTimeMillis();
            this.videoStart = 0;
            this.activities = new ArrayList<>();
            this.selectors = new ArrayList<>();
            this.touches = new ArrayList<>();
            // The last orientation is carried into the new segment with its timestamp moved to the
            // new start, so the next segment begins with a known orientation.
            if (this.orientation_events.size() > 0) {
                OrientationRecord orientation = this.orientation_events.get(this.orientation_events.size() - 1);
                this.orientation_events = new ArrayList<>();
                orientation.t = this.start;
                this.orientation_events.add(orientation);
            }
        }
    }

    public final boolean isClosing() {
        return this.isClosing;
    }

    public final void finishRecording(String recordCounter) {
        // The argument is not used; without a user init reply the session init is requested again,
        // otherwise the next missing recording reply is requested.
        if (this.initUserResponse == null) {
            SessionRequests.initSession(false);
        } else {
            this.verifyRecordings();
        }
    }

    private void verifyRecordings() {
        // Checks counters 0 through recordCounter inclusive and requests only the first one
        // lacking a reply, e.g. with replies for "0" and "1" and recordCounter 2 it asks for "2".
        // setInitRecordingResponse calls back here after storing a reply, so requests are chained
        // one at a time.
        for (int i = 0; i <= this.recordCounter; i++) {
            if (this.initRecordingResponses.get(String.valueOf(i)) == null) {
                SessionRequests.findSession(false, String.valueOf(i));
                return;
            }
        }

    }

    /**
     * Set the init user info response from server.
     *
     * @param initResponse Init user info response from server.
     */
    public final void setInitUserResponse(@NonNull InitResponse initResponse) {
        // Stored before the ensure calls below, because isRecordingAllowed and isAnalyticsAllowed
        // read this field.
        this.initUserResponse = initResponse;

        // save the init user response to storage
        String base_append = "/session_setting/";
        String concat = FileStorage.getSessionPath(base_append, this.sessionName) + "session_init_info.txt";
        FileStorage.writeFile(new Gson().toJson(initResponse), concat);

        // If the server disallows recording, capture stops and this session's video images are
        // deleted; if it disallows analytics, cached events are cleared.
        this.ensureRecordingInit();
        this.ensureAnalyticsInit();
    }

  /**
   * @return Return the init user response from server.
   */
  public final InitResponse getInitUserResponse() {
    return this.initUserResponse;
  }

    /**
     * Set the init recording session info response from server.
     *
     * @param recordingResponse Init recording session info response from server.
     */
    public final void setInitRecordingResponse(@NonNull FindResponse recordingResponse, String recordCounter) {
        this.initRecordingResponses.put(recordCounter, recordingResponse);

        // save the init recording response to storage
        String base_append = "/session_setting/" + recordCounter + "/";
        String concat = FileStorage.getSessionPath(base_append, this.sessionName) + "session_recording_info.txt";
        FileStorage.writeFile(new Gson().toJson(recordingResponse), concat);
        // Expects a decimal string; a counter below the current one marks a segment that is
        // already saved, e.g. "0" while recordCounter is 1. Its recording is uploaded only when
        // its duration config file exists.
        if (Integer.valueOf(recordCounter) < this.recordCounter) {
            String baseAppend = "/video_images/" + recordCounter + "/";
            String samplingConfig = FileStorage.getSessionPath(baseAppend, sessionName) + "config_duration.txt";
            if (FileStorage.readFile(samplingConfig) != null) {
                DataUploader.uploadRecording(sessionName, false, recordCounter);
            }

        }

        // Continues the chain by requesting the next segment still missing a reply.
        this.verifyRecordings();
    }

    public final FindResponse getInitRecordingResponse(String recordCounter) {
        return this.initRecordingResponses.get(recordCounter);
    }

    /**
     * @return [Recording] Return the session id from server.
     */
    public final String getSessionId() {
        if (this.initRecordingResponses.isEmpty()) {
            return null;
        } else {
            // Returns the sid of whichever entry the HashMap iterator yields first, which is not
            // tied to insertion order or to counter "0".
            return this.initRecordingResponses.entrySet().iterator().next().getValue().getSid();
        }
    }

    private void ensureRecordingInit() {
        if (!this.isRecordingAllowed()) {
            ActivityTracker.stopRecording();
            ActivityTracker.deleteVideoImages(this.sessionName);
        }
    }

    private void ensureAnalyticsInit() {
        if (!this.isAnalyticsAllowed()) {
            Tracker.clearCachedEvents(this.sessionName);
        }
    }

    /**
     * @return Check if recording can be started. [DEFAULT TRUE]
     */
    public final boolean isRecordingAllowed() {

        // Defaults to true until the server replies; the device must also run API 18 or higher,
        // have enough memory and offer an encoder codec.
        boolean isRecordingAllowedByServer = true;

        if (this.initUserResponse != null) {
            isRecordingAllowedByServer = this.initUserResponse.isRecordingAllowed();
        }

        return isRecordingAllowedByServer
          && android.os.Build.VERSION.SDK_INT >= 18 && FileStorage.hasEnoughMemory()
          && (com.cyvazo.sdk.smartlook.analytics.video.VideoSupport.selectCodec(android.media.MediaCodec.CONFIGURE_FLAG_ENCODE) != null);
    }

    /**
     * @return Check if analytics can be started.
     */
    public final boolean isAnalyticsAllowed() {
        boolean isAnalyticsAllowedByServer = true;
        if (this.initUserResponse != null) {
            isAnalyticsAllowedByServer = this.initUserResponse.isAnalyticsAllowed();
        }
        // As with recording, the server flag defaults to true, and storage space is checked as
        // well.
        return isAnalyticsAllowedByServer && FileStorage.hasEnoughMemory();
    }

    /**
     * @return Check if the current recording session is available.
     */
    public final boolean hasCurrentRecording() {
        // Looks up the segment currently being collected, which has no reply until a find request
        // for that counter succeeds.
        return this.initUserResponse != null && this.initRecordingResponses.get(String.valueOf(this.recordCounter)) != null;
    }

    /**
     * @param recordCounter Record counter of the recording session.
     * @return Check if the recording with specified counter is available.
     */
    public final boolean hasRecording(int recordCounter) {
        return this.initUserResponse != null && this.initRecordingResponses.get(String.valueOf(recordCounter)) != null;
    }

    /**
     * Same check as hasRecording, but takes the key string directly, e.g. a folder name such as
     * "2".
     */
    public final boolean hasRecordingFor(String recordCounter) {
        return this.initUserResponse != null && this.initRecordingResponses.get(recordCounter) != null;
    }

    public final boolean isRecordingReady(int recordCounter) {
        // Needs both a server reply for the segment and the combined recording permission.
        return this.hasRecording(recordCounter) && this.isRecordingAllowed();
    }

    /**
     * True when the segment has a server reply but recording is not permitted, so only analytics
     * apply to it.
     */
    public final boolean isAnalyticsOnlyRecording(int recordCounter) {
        return this.hasRecording(recordCounter) && !this.isRecordingAllowed();
    }

    /**
     * @return Return the record counter.
     */
    public final int getRecordCounter() {
        return this.recordCounter;
    }

    public final boolean isBackgroundSessionFlag() {
        return this.isBackgroundSession;
    }

    @Override
    public final String toString() {
        // Lists are printed through their elements' own toString, and weakActivity prints the
        // reference object, not the activity.
        return "SessionInstance{" +
                "activeActivities=" + this.activities +
                ", selectors=" + this.selectors +
                ", touches=" + this.touches +
                ", orientation_events=" + this.orientation_events +
                ", weakActivity=" + this.weakActivity +
                ", sensitiveViews=" + this.sensitiveViews +
                ", sessionName='" + this.sessionName + '\'' +
                ", start=" + this.start +
                ", videoStart=" + this.videoStart +
                ", initUserResponse=" + this.initUserResponse +
                ", initRecordingResponse=" + this.initRecordingResponses +
                ", isClosing=" + this.isClosing +
                ", recordCounter=" + this.recordCounter +
                ", isBackgroundSession=" + this.isBackgroundSession +
                '}';
    }
}
