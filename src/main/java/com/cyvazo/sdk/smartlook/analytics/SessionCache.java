/*
 * Keeps the on-disk state of one cached session and moves it through settings, videos, analytics
 * and deletion. The constructor reads the stored InitResponse and each per-recording FindResponse.
 * start either requests the session init or, once init info exists, gathers recording ids from the
 * video_images and analytics folders. It then asks for the first id that has no info.
 * addRecordingInfo stores each lookup reply as JSON and re-runs that check, so lookups go one at a
 * time. Videos, then analytics batches, are uploaded one per call, and finishSession deletes the
 * folder and returns control to CacheManager.
 */
package com.cyvazo.sdk.smartlook.analytics;

import android.os.Build;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.capture.ActivityTracker;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;
import com.cyvazo.sdk.smartlook.analytics.event.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.session.model.EventBatch;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;
import com.cyvazo.sdk.smartlook.recording.DataUploader;
import com.cyvazo.sdk.smartlook.recording.SessionRequests;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SessionCache {
    /**
     * Recording id to its lookup reply, filled from disk in loadSettings and from
     * addRecordingInfo.
     */
    private HashMap<String, FindResponse> recordingInfos = new HashMap<>();
    /**
     * Subfolder names from video_images and analytics; a set, so an id present in both folders is
     * counted once.
     */
    private Set<String> files = new HashSet<>();
    /**
     * Stays null until read from disk or set; canRecordVideo and canUploadAnalytics treat null as
     * allowed.
     */
    private InitResponse initUserResponse;
    private String sessionId;

    public SessionCache(String sessionId) {
        this.sessionId = sessionId;
        // Loaded in the constructor so that start already knows whether init info is stored.
        loadSettings();
    }

    public final void start() {
        if (this.initUserResponse == null) {
            // Without stored init info nothing else is checked; recordings are examined only on a
            // later start.
            SessionRequests.initSession(true);
        } else {
            checkPendingRecordings();
        }
    }

    private void loadSettings() {
        this.initUserResponse = (InitResponse) FileStorage.loadObjectFromCache("/session_setting/session_init_info.txt", this.sessionId, InitResponse.class);
        // The filter drops session_init_info.txt (its name ends in "txt"), so each remaining entry
        // is taken to be a recording-id folder.
        File[] listFiles = new File(FileStorage.getSessionPath("/session_setting/", this.sessionId)).listFiles(new FileFilter() {
            @Override
            public final boolean accept(File file) {
                return !file.getName().endsWith("txt");
            }
        });
        int i = 0;
        // listFiles gives null when the directory is absent, which is treated as zero entries.
        int length = listFiles == null ? 0 : listFiles.length;
        while (i < length) {
            FindResponse findResponse = (FindResponse) FileStorage.loadObjectFromCache("/session_setting/" + listFiles[i].getName() + "/session_recording_info.txt", this.sessionId, FindResponse.class);
            StringBuilder sb = new StringBuilder();
            sb.append(" : CACHE : checkRecordSetting : adding initRecordingResponse to hash : ");
            sb.append(listFiles[i].getName());
            sb.append(" : ");
            sb.append(listFiles[i].getPath());
            // A folder with no readable info file stays out of the map, so checkPendingRecordings
            // will request its lookup again.
            if (findResponse != null) {
                this.recordingInfos.put(listFiles[i].getName(), findResponse);
            }
            i++;
        }
    }

    private void checkPendingRecordings() {
        boolean allKnown = false;
        if (FileStorage.sessionDirHasFiles("/video_images/", this.sessionId)) {
            File videoDir = new File(FileStorage.getSessionPath("/video_images/", this.sessionId));
            File[] listFiles = videoDir.listFiles();
            int length = listFiles == null ? 0 : listFiles.length;
            for (int i = 0; i < length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(" : CACHE : checkRecordSetting : adding video to hash : ");
                sb.append(listFiles[i].getName());
                sb.append(" : ");
                sb.append(listFiles[i].getPath());
                this.files.add(listFiles[i].getName());
            }
        }
        if (FileStorage.sessionDirHasFiles("/analytics/", this.sessionId)) {
            File analyticsDir = new File(FileStorage.getSessionPath("/analytics/", this.sessionId));
            File[] analyticsFiles = analyticsDir.listFiles();
            int analyticsCount = analyticsFiles == null ? 0 : analyticsFiles.length;
            for (int i = 0; i < analyticsCount; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(" : CACHE : checkRecordSetting : adding analytics to hash : ");
                sb.append(analyticsFiles[i].getName());
                sb.append(" : ");
                sb.append(analyticsFiles[i].getPath());
                this.files.add(analyticsFiles[i].getName());
            }
        }
        // a recording without stored info is looked up first; the upload starts once all are known
        Iterator<String> it = this.files.iterator();
        // Stops at the first id without info and sends one find request; allKnown is set only when
        // the iterator is exhausted. For example, with files {1, 2} and info stored only for 1, a
        // find for 2 is sent and nothing is uploaded. HashSet order is unspecified, so which
        // missing id goes first is not fixed.
        while (true) {
            if (it.hasNext()) {
                String recordingId = it.next();
                if (!this.recordingInfos.containsKey(recordingId)) {
                    SessionRequests.findSession(true, recordingId);
                    break;
                }
            } else {
                allKnown = true;
                break;
            }
        }
        if (allKnown) {
            uploadPendingVideos();
        }
    }

    public final void uploadPendingVideos() {
        // Videos are handled only when recording is allowed, the API level is at least 18 and the
        // folder has files; otherwise the video folder is deleted and the code moves on to the
        // analytics.
        if (canRecordVideo() && FileStorage.sessionDirHasFiles("/video_images/", this.sessionId)) {
            File videoDir = new File(FileStorage.getSessionPath("/video_images/", this.sessionId));
            File[] listFiles = videoDir.listFiles();
            int length = listFiles == null ? 0 : listFiles.length;
            boolean encoding = false;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else {
                    // Video folder names must parse as integers; a non-numeric name throws
                    // NumberFormatException.
                    int recordIndex = Integer.parseInt(listFiles[i].getName());
                    // The first folder still lacking session_record.mp4 triggers an encoding
                    // notification, and nothing is uploaded on this call.
                    if (!FileStorage.sessionFileExists("/video_images/" + recordIndex + "/session_record.mp4", this.sessionId)) {
                        ActivityTracker.notifyRecordingState(this.sessionId, true, recordIndex);
                        encoding = true;
                        break;
                    }
                    i++;
                }
            }
            if (!encoding) {
                // Reached only when every folder already has its mp4. Only the first one is
                // uploaded; for folders 0 and 1 this call sends 0, and onVideoUploaded later sends
                // the next.
                for (int j = 0; j < length; j++) {
                    String name = listFiles[j].getName();
                    if (FileStorage.sessionFileExists("/video_images/" + name + "/session_record.mp4", this.sessionId)) {
                        DataUploader.uploadRecording(this.sessionId, true, name);
                        return;
                    }
                }
                return;
            }
            return;
        }
        clearVideoCache();
        uploadPendingAnalytics();
    }

    public final void uploadPendingAnalytics() {
        // Uploads the first analytics folder that has any events and stops. Empty folders are
        // skipped, not deleted, and if no folder has events the session is finished.
        if (canUploadAnalytics() && FileStorage.sessionDirHasFiles("/analytics/", this.sessionId)) {
            File analyticsDir = new File(FileStorage.getSessionPath("/analytics/", this.sessionId));
            File[] listFiles = analyticsDir.listFiles();
            int length = listFiles == null ? 0 : listFiles.length;
            boolean uploading = false;
            int i = 0;
            while (true) {
                if (i < length) {
                    String dir = "/analytics/" + listFiles[i].getName() + "/";
                    ArrayList<AnalyticsEvent> events = FileStorage.loadCachedAnalyticsEvents(this.sessionId, dir);
                    String path = FileStorage.getSessionPath(dir, this.sessionId);
                    if (events.size() > 0) {
                        DataUploader.uploadEventsBatch(path, null, new EventBatch(events), true, listFiles[i].getName());
                        uploading = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            if (!uploading) {
                finishSession();
                return;
            }
            return;
        }
        finishSession();
    }

    public final void clearVideoCache() {
        FileStorage.deletePath(FileStorage.getSessionPath("/video_images/", this.sessionId));
    }

    public final void finishSession() {
        // The folder is deleted before the queue advances, so the next session starts with this
        // one already gone from disk.
        FileStorage.deletePath(FileStorage.getSessionPath("/", this.sessionId));
        CacheManager.processNextSession();
    }

    public final void setSessionInfo(InitResponse initResponse) {
        this.initUserResponse = initResponse;
        // Written where loadSettings reads it, so a later SessionCache for this id skips the init
        // request.
        FileStorage.writeFile(new Gson().toJson(initResponse), FileStorage.getSessionPath("/session_setting/", this.sessionId) + "session_init_info.txt");
    }

    public final void addRecordingInfo(FindResponse findResponse, String recordingId) {
        this.recordingInfos.put(recordingId, findResponse);
        // The path matches the pattern that loadSettings reads. The recheck that follows either
        // looks up the next missing id or starts the video upload.
        FileStorage.writeFile(new Gson().toJson(findResponse), FileStorage.getSessionPath("/session_setting/" + recordingId + "/", this.sessionId) + "session_recording_info.txt");
        checkPendingRecordings();
    }

    public final InitResponse getSessionInfo() {
        return this.initUserResponse;
    }

    public final FindResponse getRecordingInfo(String recordingId) {
        return this.recordingInfos.get(recordingId);
    }

    public final String getSessionId() {
        // Returns the sid of whichever entry the HashMap iterates first, or null when there are no
        // entries or that entry has no sid.
        if (this.recordingInfos == null || this.recordingInfos.entrySet().isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, FindResponse>> iterator = this.recordingInfos.entrySet().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        FindResponse findResponse = iterator.next().getValue();
        if (findResponse == null || findResponse.getSid() == null) {
            return null;
        }
        return findResponse.getSid();
    }

    private boolean canRecordVideo() {
        return (this.initUserResponse == null || this.initUserResponse.isRecordingAllowed()) && Build.VERSION.SDK_INT >= 18;
    }

    private boolean canUploadAnalytics() {
        return this.initUserResponse == null || this.initUserResponse.isAnalyticsAllowed();
    }
}
