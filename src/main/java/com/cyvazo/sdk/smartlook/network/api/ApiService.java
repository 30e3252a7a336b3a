/*
 * Retrofit interface for the recording backend. identify and update post JSON bodies to fixed
 * relative paths. uploadRecording, uploadScreenshot and uploadEvents instead receive their full
 * target URL through @Url, with extra query parameters appended. Each method returns a Call that
 * the caller must execute or enqueue.
 */
package com.cyvazo.sdk.smartlook.network.api;

import com.cyvazo.sdk.smartlook.analytics.event.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.session.model.ApiResponse;
import com.cyvazo.sdk.smartlook.session.model.EventBatch;
import com.cyvazo.sdk.smartlook.session.model.IdentifyRequest;
import com.cyvazo.sdk.smartlook.session.model.UpdateRequest;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
    @POST("rec/identify/")
    Call<ApiResponse> identify(@Body IdentifyRequest identifyRequest);

    /**
     * A multipart request: the video file part, plus event_data and record_data parts, with the
     * query values appended to url.
     */
    @Multipart
    @POST
    Call<Void> uploadRecording(@Part MultipartBody.Part video, @Part("event_data") RequestBody eventData, @Part("record_data") RequestBody recordData, @Url String url, @Query("group") String group, @Query("rid") String rid, @Query("serverHost") String serverHost, @Query("duration") long duration);

    @POST("rec/update/")
    Call<ApiResponse> update(@Body UpdateRequest updateRequest);

    /**
     * url is the full URL, the writer host's rec/screenshot: Retrofit takes no @Url with a path.
     */
    @POST
    Call<Void> uploadScreenshot(@Body EventBatch eventBatch, @Url String url);

    @POST
    Call<ApiResponse> uploadEvents(@Body ArrayList<AnalyticsEvent> events, @Url String url, @Query("rid") String rid, @Query("sid") String sid, @Query("vid") String vid, @Query("pid") String pid, @Query("group") String group);
}
