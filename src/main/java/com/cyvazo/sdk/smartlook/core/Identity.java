/*
 * Every read and write goes through prefs(), which opens one private SharedPreferences file
 * through AppContext, so AppContext.init must come first. Reads return null, false or 0 for keys
 * never written. Writes use apply(), so later reads in the process see them at once.
 * setUserIdentifier ties several keys together: it marks the identity as requested and not yet
 * identified and stores a pending update, which hasPendingUpdate and the pending getters read and
 * setPendingUpdate clears.
 */
package com.cyvazo.sdk.smartlook.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and the visitor's identity, kept in SharedPreferences: API key, visitor id,
 * user identifier, user and session properties (JSON strings), flags, batch duration, video frame
 * size and the pending identity update of the running session.
 */
public final class Identity {
    /**
     * One preferences file holds every key below; changing this name makes all stored values read
     * as unset.
     */
    private static final String PREFS_NAME = "cyvazo_sdk_identity";

    private static final String API_KEY = "api_key";
    private static final String VISITOR_ID = "visitor_id";
    private static final String USER_IDENTIFIER = "user_identifier";
    private static final String USER_PROPERTIES = "user_properties";
    private static final String SESSION_PROPERTIES = "session_properties";
    private static final String MOBILE_DATA_ALLOWED = "mobile_data_allowed";
    private static final String MASKING_DISABLED = "masking_disabled";
    private static final String TEXTURE_CAPTURE_ENABLED = "texture_capture_enabled";
    private static final String SESSION_URL_INJECTION_ENABLED = "session_url_injection_enabled";
    private static final String SESSION_URL = "session_url";
    private static final String BATCH_DURATION = "batch_duration";
    private static final String VIDEO_WIDTH = "video_width";
    private static final String VIDEO_HEIGHT = "video_height";
    private static final String IDENTIFIED = "identified";
    private static final String IDENTIFY_REQUESTED = "identify_requested";
    private static final String IDENTIFY_CONFIRMED = "identify_confirmed";
    private static final String PENDING_UPDATE = "pending_update";
    private static final String PENDING_USER_IDENTIFIER = "pending_user_identifier";
    private static final String PENDING_USER_PROPERTIES = "pending_user_properties";

    /**
     * Looked up on each call through AppContext, so it fails if AppContext.init has not run;
     * Android keeps one SharedPreferences instance per name, so repeated calls share it.
     */
    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getApiKey() {
        return prefs().getString(API_KEY, null);
    }

    public static void setApiKey(String apiKey) {
        // apply() changes the in-memory values at once and writes to disk in the background, so a
        // following getApiKey already sees the new key.
        prefs().edit().putString(API_KEY, apiKey).apply();
    }

    public static String getVisitorId() {
        return prefs().getString(VISITOR_ID, null);
    }

    public static void setVisitorId(String visitorId) {
        prefs().edit().putString(VISITOR_ID, visitorId).apply();
    }

    public static String getUserIdentifier() {
        return prefs().getString(USER_IDENTIFIER, null);
    }

    /**
     * A new identifier is sent with the next init (identify) and, for the session that runs now,
     * as a pending update before the next upload.
     */
    public static void setUserIdentifier(String userIdentifier) {
        // One edit so all fields change together: IDENTIFIED false and IDENTIFY_REQUESTED true
        // mark the identity as not yet sent, and the pending fields copy the new identifier and
        // the user properties as they are at this call, so properties set later are not part of
        // this pending update.
        prefs().edit()
                .putString(USER_IDENTIFIER, userIdentifier)
                .putBoolean(IDENTIFIED, false)
                .putBoolean(IDENTIFY_REQUESTED, true)
                .putString(PENDING_USER_IDENTIFIER, userIdentifier)
                .putString(PENDING_USER_PROPERTIES, getUserProperties())
                .putBoolean(PENDING_UPDATE, true)
                .apply();
    }

    public static String getUserProperties() {
        return prefs().getString(USER_PROPERTIES, null);
    }

    public static void setUserProperties(String userProperties) {
        // Leaves PENDING_USER_PROPERTIES as it is; only setUserIdentifier copies the properties
        // into a pending update.
        prefs().edit().putString(USER_PROPERTIES, userProperties).apply();
    }

    public static String getSessionProperties() {
        return prefs().getString(SESSION_PROPERTIES, null);
    }

    public static void setSessionProperties(String sessionProperties) {
        prefs().edit().putString(SESSION_PROPERTIES, sessionProperties).apply();
    }

    public static void clearProperties() {
        // Removes both keys so their getters return null again; the visitor id and identifier
        // stay.
        prefs().edit().remove(USER_PROPERTIES).remove(SESSION_PROPERTIES).apply();
    }

    public static boolean isMobileDataAllowed() {
        // Reads false until setMobileDataAllowed stores a value.
        return prefs().getBoolean(MOBILE_DATA_ALLOWED, false);
    }

    public static void setMobileDataAllowed(boolean allowed) {
        prefs().edit().putBoolean(MOBILE_DATA_ALLOWED, allowed).apply();
    }

    public static boolean isMaskingDisabled() {
        return prefs().getBoolean(MASKING_DISABLED, false);
    }

    public static boolean isTextureCaptureEnabled() {
        return prefs().getBoolean(TEXTURE_CAPTURE_ENABLED, false);
    }

    public static boolean isSessionUrlInjectionEnabled() {
        return prefs().getBoolean(SESSION_URL_INJECTION_ENABLED, false);
    }

    public static String getSessionUrl() {
        return prefs().getString(SESSION_URL, null);
    }

    /**
     * Length of a recording batch in milliseconds; 0 (unset) lets the recorder use its default.
     */
    public static long getBatchDuration() {
        return prefs().getLong(BATCH_DURATION, 0L);
    }

    public static int getVideoWidth() {
        // Reads 0 until setVideoWidth has stored a size; the same holds for the height.
        return prefs().getInt(VIDEO_WIDTH, 0);
    }

    public static void setVideoWidth(int width) {
        prefs().edit().putInt(VIDEO_WIDTH, width).apply();
    }

    public static int getVideoHeight() {
        return prefs().getInt(VIDEO_HEIGHT, 0);
    }

    public static void setVideoHeight(int height) {
        prefs().edit().putInt(VIDEO_HEIGHT, height).apply();
    }

    public static boolean isIdentified() {
        // False until setIdentified(true); setUserIdentifier sets it back to false.
        return prefs().getBoolean(IDENTIFIED, false);
    }

    public static void setIdentified(boolean identified) {
        prefs().edit().putBoolean(IDENTIFIED, identified).apply();
    }

    public static boolean isIdentifyRequested() {
        // True once setUserIdentifier has run; no method of this class sets it back to false.
        return prefs().getBoolean(IDENTIFY_REQUESTED, false);
    }

    public static void setIdentifyConfirmed(boolean confirmed) {
        prefs().edit().putBoolean(IDENTIFY_CONFIRMED, confirmed).apply();
    }

    public static boolean hasPendingUpdate() {
        // Set by setUserIdentifier and cleared only through setPendingUpdate(false); the pending
        // values stay stored after the flag is cleared.
        return prefs().getBoolean(PENDING_UPDATE, false);
    }

    public static void setPendingUpdate(boolean pendingUpdate) {
        prefs().edit().putBoolean(PENDING_UPDATE, pendingUpdate).apply();
    }

    public static String getPendingUserIdentifier() {
        // Holds the identifier as it was when setUserIdentifier last ran, even after the flag is
        // cleared.
        return prefs().getString(PENDING_USER_IDENTIFIER, null);
    }

    public static String getPendingUserProperties() {
        return prefs().getString(PENDING_USER_PROPERTIES, null);
    }
}
