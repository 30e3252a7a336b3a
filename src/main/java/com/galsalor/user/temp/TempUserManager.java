package com.galsalor.user.temp;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The temp (guest) user's access token, kept in SharedPreferences. A Java bean, because callers
 * use both manager.accessToken and manager.getAccessToken(). Never null.
 */
public class TempUserManager {

    private static final String PREFERENCE_NAME = "temp_user:GalsaLor";
    private static final String PREFERENCE_ACCESS_TOKEN = "key:access_token";

    private final SharedPreferences preferences;

    public TempUserManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return preferences.getString(PREFERENCE_ACCESS_TOKEN, "");
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString(PREFERENCE_ACCESS_TOKEN, accessToken).apply();
    }
}
