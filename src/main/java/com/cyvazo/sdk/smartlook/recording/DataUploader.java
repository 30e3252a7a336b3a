/*
 * Sends a finished session's video and its event batches to the writer host named in an earlier
 * init response, and pushes identity changes to the backend. Both upload methods first require
 * mobile data to be allowed or the device to be on Wi-Fi. They then take the host, store group and
 * ids from CacheManager when isAnalytics is set, or from SessionManager otherwise, so
 * SessionRequests must already have stored the init and find responses. Every network call is
 * enqueued asynchronously; on success the local files are deleted, and in analytics mode
 * CacheManager is told to advance. Both uploads call update first, so a pending identity change
 * goes out alongside the data.
 */
package com.cyvazo.sdk.smartlook.recording;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.CacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionInstance;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.recording.model.RecordData;
import com.cyvazo.sdk.smartlook.analytics.events.SessionData;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;
import com.cyvazo.sdk.smartlook.session.model.ApiResponse;
import com.cyvazo.sdk.smartlook.session.model.EventBatch;
import com.cyvazo.sdk.smartlook.session.model.IdentifyRequest;
import com.cyvazo.sdk.smartlook.session.model.UpdateRequest;
import com.cyvazo.sdk.smartlook.network.api.ApiService;
import com.cyvazo.sdk.smartlook.core.Identity;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Has only static methods and keeps no state of its own; the shared state lives in Identity,
 * CacheManager, SessionManager and FileStorage.
 */
public final class DataUploader {

    /**
     * Uploads session_record.mp4 as a multipart request together with the session.txt JSON, a
     * RecordData JSON and the duration read from config_duration.txt. Each early exit either
     * reports to CacheManager in analytics mode or calls cleanUpFiles otherwise, so the caller's
     * queue keeps moving even when nothing is sent.
     */
    public static void uploadRecording(final String sessionId, final boolean isAnalytics, final String sessionKey) {
        final String writerHost;
        final String storeGroup;
        final String rid;

        // With mobile data disallowed and no Wi-Fi, the files stay on disk; analytics mode signals
        // onSessionFinished here rather than onVideoUploaded.
        if (!Identity.isMobileDataAllowed() && !NetworkState.isOnWifi()) {
            if (isAnalytics) {
                CacheManager.onSessionFinished();
            }
            return;
        }

        // Video and metadata live in two parallel trees keyed by sessionKey; for example,
        // sessionKey "3" gives "/video_images/3/" and "/session/3/", each resolved per sessionId.
        // File names are appended with no separator, so the path getSessionPath returns must end
        // in one.
        final String videoStorageDirectory = "/video_images/" + sessionKey + "/";
        final String pathName = FileStorage.getSessionPath(videoStorageDirectory, sessionId);

        final String videoPath = pathName + "session_record.mp4";
        final String configDurationFilePath = pathName + "config_duration.txt";

        final String localStorageSuffix = "/session/" + sessionKey + "/";
        final String sessionInfoFilePath = FileStorage.getSessionPath(localStorageSuffix, sessionId);

        final File videoFile = new File(videoPath);

        String sessionDetailsString = FileStorage.readFile(sessionInfoFilePath + "session.txt");
        SessionData sessionData;
        // Parse errors are swallowed and treated as missing metadata; Gson also returns null for
        // null input, which the next check catches too.
        try {
            sessionData = new Gson().fromJson(sessionDetailsString, SessionData.class);
        } catch (Exception e) {
            sessionData = null;
        }

        // Without readable metadata the recording is dropped: analytics mode advances with
        // onVideoUploaded(true), while otherwise cleanUpFiles removes the session folder only if
        // no analytics or video files remain.
        if (sessionDetailsString == null || sessionData == null) {
            if (!isAnalytics) {
                cleanUpFiles(sessionId);
            } else {
                CacheManager.onVideoUploaded(true);
            }
            return;
        }

        // Create multi-part of the RequestBody for
        // video File
        RequestBody videoRequestBody;
        MultipartBody.Part videoPart;
        RequestBody sessionDetailsPart;

        // All three parts use multipart/form-data, but only the video part carries a file name,
        // which the server receives under the field video_data.
        videoRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), videoFile);
        videoPart = MultipartBody.Part.createFormData("video_data", videoFile.getName(), videoRequestBody);
        sessionDetailsPart = RequestBody.create(MediaType.parse("multipart/form-data"), sessionDetailsString);

        final RequestBody recordDataPart;

        // Pairs the sessionKey with the start time and duration read from session.txt; the result
        // is sent as a JSON string part.
        final RecordData recordData = new RecordData(sessionKey, sessionData.getSession_start(), sessionData.getSession_duration());

        new StringBuilder(" : uploadRecordingData recordData is : ").append(new Gson().toJson(recordData));

        recordDataPart = RequestBody.create(MediaType.parse("multipart/form-data"), new Gson().toJson(recordData));

        String durationStringContent = FileStorage.readFile(configDurationFilePath);
        if (durationStringContent == null || durationStringContent.equals("")) { // without a duration the recording is not uploaded
            if (!isAnalytics) {
                cleanUpFiles(sessionId);
            } else {
                CacheManager.onVideoUploaded(true);
            }
            return;
        }

        // The file must hold a plain integer, and surrounding whitespace is allowed; for example,
        // "12345\n" trims and parses to 12345, while any other text makes parseLong throw.
        final long durationTime = Long.parseLong(durationStringContent.trim());

        // Either source must supply both the init response and the find response for this
        // sessionKey; without them the upload has no address, so the recording is given up.
        if (isAnalytics) {
            if (CacheManager.getInitResponse() != null && CacheManager.getFindResponse(sessionKey) != null) {
                writerHost = CacheManager.getInitResponse().getRecording().getWriterHost();
                storeGroup = CacheManager.getInitResponse().getOptions().getStoreGroup();
                rid = CacheManager.getFindResponse(sessionKey).getRid();
            } else {
                CacheManager.onVideoUploaded(true);
                return;
            }
        } else {
            if (SessionManager.getSession(sessionId).getInitUserResponse() != null) {
                writerHost = SessionManager.getSession(sessionId).getInitUserResponse().getRecording().getWriterHost();
                storeGroup = SessionManager.getSession(sessionId).getInitUserResponse().getOptions().getStoreGroup();
                rid = SessionManager.getSession(sessionId).getInitRecordingResponse(sessionKey).getRid();
            } else {
                cleanUpFiles(sessionId);
                return;
            }
        }

        // Sends any pending identity change first; the call is asynchronous and does not delay
        // this upload.
        update();

        Retrofit retrofit = ApiClient.getRetrofit();

        ApiService retrofitInterface = retrofit.create(ApiService.class);

        // The path /write on the writer host, over HTTPS, becomes the dynamic upload URL.
        String recordingEndPoint = "https://" + writerHost + "/write";

        Call<Void> call = retrofitInterface.uploadRecording(
                videoPart,
                sessionDetailsPart,
                recordDataPart,
                recordingEndPoint,
                storeGroup,
                rid,
                ApiClient.Headers.getUploadHeader(),
                durationTime);

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                // an error status keeps the batch's files, as a failed call does
                if (!response.isSuccessful()) {
                    // Routes the error to onFailure, so analytics mode signals onSessionFinished
                    // just as it would for a network error.
                    onFailure(call, new IOException(response.code() + " " + response.message()));
                    return;
                }

                // Deletes both the video folder and the metadata folder for this session. It then
                // either prunes the session root, if nothing else remains, or reports success with
                // onVideoUploaded(false).
                FileStorage.deletePath(pathName);
                FileStorage.deletePath(sessionInfoFilePath);
                
                if (!isAnalytics) {
                    DataUploader.cleanUpFiles(sessionId);
                } else {
                    CacheManager.onVideoUploaded(false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

                new StringBuilder(" : FAILED to sent to server : ").append(t.getLocalizedMessage());
                new StringBuilder(" : FAILED to sent to server : ").append(t.toString());

                // Files are left in place for a later call; only analytics mode is notified.
                if (isAnalytics) {
                    CacheManager.onSessionFinished();
                }
            }
        });
    }

    /**
     * Sends one batch of events to the analytics writer host. The batch is a folder, batchPath,
     * that is deleted on success. When batchPath is null in non-analytics mode, an explicit file
     * list is deleted instead. Analytics mode also calls uploadAnalytics on success to continue
     * with the next batch.
     */
    public static void uploadEventsBatch(final String batchPath, final File[] analyticsFilesToBeDeleted, @NonNull EventBatch eventBatch, final boolean isAnalytics, final String sessionKey) {
        if (!Identity.isMobileDataAllowed() && !NetworkState.isOnWifi()) {
            if (isAnalytics) {
                CacheManager.onSessionFinished();
            }
            return;
        }

        String writerHost;
        String storeGroup;
        String rid;
        String vid;
        String sid;
        String pid;

        new StringBuilder(" : uploadEventsBatch filesToBeDeleted is : ").append(analyticsFilesToBeDeleted);

        // Besides the host and store group, the request needs rid and sid from the find response,
        // and vid and pid from the init response.
        if (isAnalytics) {
            if (CacheManager.getInitResponse() != null && CacheManager.getFindResponse(sessionKey) != null) {
                writerHost = CacheManager.getInitResponse().getAnalytics().getWriterHost();
                storeGroup = CacheManager.getInitResponse().getOptions().getStoreGroup();

                rid = CacheManager.getFindResponse(sessionKey).getRid();
                vid = CacheManager.getInitResponse().getVid();
                sid = CacheManager.getFindResponse(sessionKey).getSid();
                pid = CacheManager.getInitResponse().getPid();
            } else {
                // The batch cannot be addressed, so analytics mode discards it and continues with
                // uploadAnalytics; deletion errors are ignored so the queue still advances.
                try {
                    FileStorage.deletePath(batchPath);
                } catch (Exception ignored) {
                }
                CacheManager.uploadAnalytics();
                return;
            }
        } else {
            if (SessionManager.getInitUserResponse() != null && SessionManager.getInitRecordingResponse(sessionKey) != null) {
                writerHost = SessionManager.getInitUserResponse().getAnalytics().getWriterHost();
                storeGroup = SessionManager.getInitUserResponse().getOptions().getStoreGroup();

                rid = SessionManager.getInitRecordingResponse(sessionKey).getRid();
                vid = SessionManager.getInitUserResponse().getVid();
                sid = SessionManager.getInitRecordingResponse(sessionKey).getSid();
                pid = SessionManager.getInitUserResponse().getPid();
            } else {
                // In non-analytics mode the batch stays on disk untouched until the responses are
                // stored.
                return;
            }
        }

        update();

        Retrofit retrofit = ApiClient.getRetrofit();
        ApiService retrofitInterface = retrofit.create(ApiService.class);

        String analyticsEndPoint = "https://" + writerHost + "/rec/events/android";

        Call<ApiResponse> call = retrofitInterface.uploadEvents(
                eventBatch.events,
                analyticsEndPoint,
                rid,
                sid,
                vid,
                pid,
                storeGroup);

        new StringBuilder(" : analytics endPoint to be called: https://").append(writerHost).append("/rec/events/mobile");

        call.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                ApiResponse generalResponse = response.body();

                int code = response.code();

                // Only status 200 counts as success; any other code, including other 2xx codes,
                // goes to handleFailure.
                if (code == 200) {
                    new StringBuilder(" : analytics generalResponse is : ").append(generalResponse.isOk());

                    if (isAnalytics) {
                        FileStorage.deletePath(batchPath);
                        CacheManager.uploadAnalytics();
                    } else {
                        new StringBuilder(" : Tracker : batchPath : ").append(batchPath);
                        // A null batchPath means the caller passed individual files rather than a
                        // folder.
                        if (batchPath != null) {
                            FileStorage.deletePath(batchPath);
                        } else {
                            FileStorage.deleteFiles(analyticsFilesToBeDeleted);
                        }
                    }
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                handleFailure();
            }

            // Failed batches stay on disk; analytics mode ends the current pass through
            // onSessionFinished.
            private void handleFailure() {
                if (isAnalytics) CacheManager.onSessionFinished();
            }
        });
    }

    /**
     * Sends the user identifier and properties at most until confirmed. It runs only when an API
     * key and an identifier are set and identification was requested but not yet done. A 200
     * response with an ok body sets both identified flags, so later calls do nothing. A failure
     * leaves the flags unchanged, so a later call sends the request again.
     */
    public static void identify() {
        if (!TextUtils.isEmpty(Identity.getApiKey()) && !TextUtils.isEmpty(Identity.getUserIdentifier()) &&
                !Identity.isIdentified() && Identity.isIdentifyRequested()) {

            Retrofit retrofit = ApiClient.getRetrofit();
            ApiService retrofitInterface = retrofit.create(ApiService.class);

            IdentifyRequest identifyRequest = new IdentifyRequest(Identity.getApiKey(), Identity.getUserIdentifier(),
                    Identity.getUserProperties());

            Call<ApiResponse> call = retrofitInterface.identify(identifyRequest);

            call.enqueue(new Callback<ApiResponse>() {

                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                    new StringBuilder(" : identify : call OK : ").append(response.code());

                    ApiResponse generalResponse = response.body();

                    int code = response.code();

                    if (code == 200 && generalResponse != null && generalResponse.isOk()) {
                        Identity.setIdentified(true);
                        Identity.setIdentifyConfirmed(true);
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {

                    new StringBuilder(" : identify : ").append(t.toString());
                    new StringBuilder(" : identify : ").append(t.getLocalizedMessage());

                }
            });
        }
    }

    /**
     * Pushes a pending identifier or property change for the current session. It needs the pending
     * flag, a session from getSession(null) that has an init user response, and a non-empty sid
     * and vid. If any of these is missing it returns with the flag still set, so a later call,
     * such as the one at the start of each upload, tries again. The flag is cleared only on a 200
     * response with an ok body.
     */
    public static void update() {
        if (!Identity.hasPendingUpdate()) {
            return;
        }

        SessionInstance sessionInstance = SessionManager.getSession(null);
        if (sessionInstance == null || sessionInstance.getInitUserResponse() == null) {
            return;
        }

        String sid = sessionInstance.getSessionId();
        String vid = sessionInstance.getInitUserResponse().getVid();
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(vid)) {
            return;
        }

        Retrofit retrofit = ApiClient.getRetrofit();
        ApiService retrofitInterface = retrofit.create(ApiService.class);

        UpdateRequest updateRequest = new UpdateRequest(vid, sid, Identity.getPendingUserIdentifier(),
                Identity.getPendingUserProperties());

        Call<ApiResponse> call = retrofitInterface.update(updateRequest);

        call.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {

                new StringBuilder(" : update : call OK : ").append(response.code());

                ApiResponse generalResponse = response.body();

                int code = response.code();

                if (code == 200 && generalResponse != null && generalResponse.isOk()) {
                    Identity.setPendingUpdate(false);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

                new StringBuilder(" : update : ").append(t.toString());
                new StringBuilder(" : update : ").append(t.getLocalizedMessage());

            }
        });
    }

    // removes the session folder once neither analytics nor video data is left for it
    public static void cleanUpFiles(String sid) {
        String analyticsStorageDirectory = "/analytics/";
        // Both the analytics tree and the video tree must be empty for this sid before the path
        // built with suffix "/" is deleted.
        if (!FileStorage.sessionDirHasFiles(analyticsStorageDirectory, sid) && !FileStorage.sessionDirHasFiles("/video_images/", sid)) {
            String defaultLocalStorageSuffix = "/";
            FileStorage.deletePath(FileStorage.getSessionPath(defaultLocalStorageSuffix, sid));
        }
    }
}
