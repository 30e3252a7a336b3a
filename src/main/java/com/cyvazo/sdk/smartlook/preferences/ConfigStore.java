package com.cyvazo.sdk.smartlook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.core.AppContext;
import com.cyvazo.sdk.smartlook.core.Identity;
import com.cyvazo.sdk.smartlook.session.model.FindResponse;
import com.cyvazo.sdk.smartlook.session.model.InitResponse;

/**
 * Keeps the server's last init and find answers in SharedPreferences. The init answer's visitor
 * id becomes the visitor id that the next init sends, so a visitor keeps one id across starts.
 */
public final class ConfigStore {
    private static final String PREFS_NAME = "cyvazo_sdk_config";

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveInitResponse(InitResponse initResponse) {
        Identity.setVisitorId(initResponse.getVid());
        prefs().edit().putString("init_response", new Gson().toJson(initResponse)).apply();
    }

    public static void saveFindResponse(FindResponse findResponse) {
        prefs().edit().putString("find_response", new Gson().toJson(findResponse)).apply();
    }
}
