/*
 * Each getter reads one key from a private preference file, and each setter writes it with
 * apply(). Every instance opens the file by the same name, so they all share one in-memory copy,
 * and a value set through one manager is seen at once by the others. Creating a manager is cheap,
 * so callers make one where they need it.
 */
package com.galsalor.login;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The signed-in user, kept in SharedPreferences: login and update flags, the access and refresh
 * tokens, the owner's user id, profile name, avatar URL and coins. A Java bean, because callers use
 * both the property form (manager.isLogin) and the method form (manager.isLogin()). The strings
 * are never null.
 */
public class UserLoginManager {

    /**
     * Changing this name or any key below makes stored logins unreadable, and the users appear
     * logged out.
     */
    private static final String PREFERENCE_NAME = "login:GalsaLor";
    private static final String PREFERENCE_LOGIN = "key:login";
    private static final String PREFERENCE_UPDATE = "key:update";
    private static final String PREFERENCE_ACCESS_TOKEN = "key:access_token";
    private static final String PREFERENCE_REFRESH_TOKEN = "key:refresh_token";
    private static final String PREFERENCE_OWNER_USER_ID = "key:owner_user_id";
    private static final String PREFERENCE_PROFILE_NAME = "key:profile_name";
    private static final String PREFERENCE_AVATAR_URL = "key:avatar_url";
    /**
     * Stored as an int; getCurrentCoins gives 0 when it was never set.
     */
    private static final String PREFERENCE_CURRENT_COINS = "key:current_coins";

    private final SharedPreferences preferences;

    public UserLoginManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        // False until setLogin(true) is called, and false again after userLogout.
        return preferences.getBoolean(PREFERENCE_LOGIN, false);
    }

    public void setLogin(boolean login) {
        // apply() updates memory at once and writes to disk in the background, reporting no
        // failure.
        preferences.edit().putBoolean(PREFERENCE_LOGIN, login).apply();
    }

    public boolean isUpdate() {
        // False when the flag was never set or after userLogout.
        return preferences.getBoolean(PREFERENCE_UPDATE, false);
    }

    public void setUpdate(boolean update) {
        preferences.edit().putBoolean(PREFERENCE_UPDATE, update).apply();
    }

    public String getAccessToken() {
        // Returns the stored token, or an empty string when none was stored.
        return preferences.getString(PREFERENCE_ACCESS_TOKEN, "");
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString(PREFERENCE_ACCESS_TOKEN, accessToken).apply();
    }

    public String getRefreshToken() {
        return preferences.getString(PREFERENCE_REFRESH_TOKEN, "");
    }

    public void setRefreshToken(String refreshToken) {
        preferences.edit().putString(PREFERENCE_REFRESH_TOKEN, refreshToken).apply();
    }

    public String getOwnerUserId() {
        return preferences.getString(PREFERENCE_OWNER_USER_ID, "");
    }

    public void setOwnerUserId(String ownerUserId) {
        preferences.edit().putString(PREFERENCE_OWNER_USER_ID, ownerUserId).apply();
    }

    public String getProfileName() {
        return preferences.getString(PREFERENCE_PROFILE_NAME, "");
    }

    public void setProfileName(String profileName) {
        preferences.edit().putString(PREFERENCE_PROFILE_NAME, profileName).apply();
    }

    public String getAvatarUrl() {
        return preferences.getString(PREFERENCE_AVATAR_URL, "");
    }

    public void setAvatarUrl(String avatarUrl) {
        preferences.edit().putString(PREFERENCE_AVATAR_URL, avatarUrl).apply();
    }

    public int getCurrentCoins() {
        // 0 when never set, for example right after userLogout.
        return preferences.getInt(PREFERENCE_CURRENT_COINS, 0);
    }

    public void setCurrentCoins(int currentCoins) {
        preferences.edit().putInt(PREFERENCE_CURRENT_COINS, currentCoins).apply();
    }

    /** Forgets the login flag, the tokens and the profile values. */
    public void userLogout() {
        // clear() removes every key in this file, so the update flag and coins go too, and each
        // getter returns its default.
        preferences.edit().clear().apply();
    }
}
