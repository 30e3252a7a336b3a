package com.cyvazo.sdk.smartlook.network.api;

import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitModel;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;
import com.cyvazo.sdk.smartlook.session.model.SessionHeader;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SessionApi {
    @POST("rec/init/")
    Call<InitResponse> init(@Body InitModel initModel);

    /**
     * With action "find": the session's id (a null sid, for the first batch, asks for a new
     * session) and a new recording id for one batch.
     */
    @POST("rec/{action}/")
    Call<FindResponse> find(@Body SessionHeader sessionHeader, @Path("action") String action, @Query("sid") String sid);
}
