package com.cyvazo.sdk.smartlook.recording;

import okhttp3.HttpUrl;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client of the SDK's API server. Uploads go to the writer hosts that the server
 * names, as full URLs.
 */
public final class ApiClient {
    private static String baseUrl = "https://sdk.cyvazo.example/";
    private static Retrofit retrofit;

    /**
     * Points the SDK at another API server; the URL ends in '/'.
     */
    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        retrofit = null;
    }

    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static final class Headers {
        /**
         * The host of the API server, which tells a writer where the uploaded session belongs.
         */
        public static String getUploadHeader() {
            return HttpUrl.parse(baseUrl).host();
        }
    }
}
