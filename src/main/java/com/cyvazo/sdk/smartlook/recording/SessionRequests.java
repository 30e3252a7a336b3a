/*
 * Runs the two-step handshake that DataUploader's uploads depend on. initSession posts the visitor
 * and user identity and stores the init response; on success it chains findSession, which fetches
 * the rid and sid for a recording and stores that response too. The isAnalytics flag decides where
 * results go: CacheManager for the analytics path, or SessionManager for live recording. Both
 * responses are also persisted through ConfigStore. On failure, the analytics pass ends at once,
 * while live recording schedules a delayed finish.
 */
package com.cyvazo.sdk.smartlook.recording;

import android.os.Handler;

import com.cyvazo.sdk.smartlook.analytics.CacheManager;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitModel;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;
import com.cyvazo.sdk.smartlook.session.model.SessionHeader;
import com.cyvazo.sdk.smartlook.network.api.SessionApi;
import com.cyvazo.sdk.smartlook.preferences.ConfigStore;
import com.cyvazo.sdk.smartlook.core.Identity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class SessionRequests {

    /**
     * The chained find call always uses recording id "0", so a fresh session's find response is
     * stored under that key.
     */
    public static void initSession(final boolean isAnalytics) {
        Retrofit retrofit = ApiClient.getRetrofit();
        SessionApi sessionApi = retrofit.create(SessionApi.class);

        final InitModel initModel = new InitModel(Identity.getVisitorId(), Identity.getApiKey(),
                Identity.getUserIdentifier(), Identity.getUserProperties());

        new StringBuilder(" : InitModel is : ").append(initModel.toString());

        Call<InitResponse> call = sessionApi.init(initModel);
        call.enqueue(new Callback<InitResponse>() {

            @Override
            public void onResponse(Call<InitResponse> call, Response<InitResponse> response) {
                InitResponse initUserResponse = response.body();

                // Success needs status 200, a non-null body and its ok flag; anything else is
                // handled the same way as a network error.
                if (response.code() == 200 && initUserResponse != null && initUserResponse.isOk()) {
                    new StringBuilder(" InitUserResponse : ").append(initUserResponse.toString());

                    ConfigStore.saveInitResponse(initUserResponse);

                    // Identity is sent only once init has succeeded, and identify itself skips the
                    // call when there is nothing new to send.
                    DataUploader.identify();

                    if (!isAnalytics) {
                        SessionManager.setInitUserResponse(initUserResponse);
                    } else {
                        CacheManager.setInitResponse(initUserResponse);
                    }
                    // findSession reads the response just stored, so it must be set in
                    // SessionManager or CacheManager before this call.
                    findSession(isAnalytics, "0");

                } else {

                    new StringBuilder(" : ").append(response.message());
                    new StringBuilder(" : ").append(response.code());

                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<InitResponse> call, Throwable t) {

                new StringBuilder(" : ").append(t.toString());
                new StringBuilder(" : ").append(t.getLocalizedMessage());

                handleFailure();
            }

            // For live recording, if a session exists and none is active, the recording is
            // finished after 4000 ms. The condition is checked again when the timer fires, so a
            // session that became active in the meantime is kept. new Handler() binds to the
            // calling thread's Looper, so that thread must have one.
            private void handleFailure() {
                if (!isAnalytics) {
                    if (SessionManager.getSession("") != null && !SessionManager.hasActiveSessions()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (SessionManager.getSession("") != null && !SessionManager.hasActiveSessions()) {
                                    SessionManager.finishRecording("0");
                                }
                            }
                        }, 4000);
                    }
                } else {
                    CacheManager.onSessionFinished();
                }
            }
        });
    }

    /**
     * Returns without a request if no init response is stored; it needs the pid and writer host
     * from that response plus the current session id.
     */
    public static void findSession(final boolean isAnalytics, final String recordingId) {
        Retrofit retrofit = ApiClient.getRetrofit();
        SessionApi retrofitInterface = retrofit.create(SessionApi.class);

        String pid;
        String sid;
        String writerHost;
        if (isAnalytics) {
            if (CacheManager.getInitResponse() == null) {
                return;
            }
            pid = CacheManager.getInitResponse().getPid();
            sid = CacheManager.getSessionId();
            writerHost = CacheManager.getInitResponse().getRecording().getWriterHost();
        } else {
            if (SessionManager.getInitUserResponse() == null) {
                return;
            }
            pid = SessionManager.getInitUserResponse().getPid();
            sid = SessionManager.getSessionId();
            writerHost = SessionManager.getInitUserResponse().getRecording().getWriterHost();
        }

        // The header carries the pid, visitor id and writer host; the call adds the literal action
        // "find" and the session id.
        SessionHeader sessionHeader = new SessionHeader(pid, Identity.getVisitorId(), writerHost);

        Call<FindResponse> call = retrofitInterface.find(sessionHeader, "find", sid);
        call.enqueue(new Callback<FindResponse>() {

            @Override
            public void onResponse(Call<FindResponse> call, Response<FindResponse> response) {
                FindResponse findResponse = response.body();

                // On success the response is stored under recordingId, the same key that later
                // lookups use.
                if (response.code() == 200 && findResponse != null && findResponse.isOk()) {
                    ConfigStore.saveFindResponse(findResponse);

                    new StringBuilder(" : ").append(findResponse.toString());

                    if (!isAnalytics) {
                        SessionManager.setInitRecordingResponse(findResponse, recordingId);
                    } else {
                        CacheManager.addFindResponse(findResponse, recordingId);
                    }
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onFailure(Call<FindResponse> call, Throwable t) {

                new StringBuilder(" : ").append(t.toString());
                new StringBuilder(" : ").append(t.getLocalizedMessage());

                handleFailure();
            }

            // Mirrors initSession's failure handling, but finishes the given recordingId rather
            // than "0".
            private void handleFailure() {
                if (!isAnalytics) {
                    if (SessionManager.getSession("") != null && !SessionManager.hasActiveSessions()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (SessionManager.getSession("") != null && !SessionManager.hasActiveSessions()) {
                                    SessionManager.finishRecording(recordingId);
                                }
                            }
                        }, 4000);
                    }
                } else {
                    CacheManager.onSessionFinished();
                }
            }
        });

    }
}
