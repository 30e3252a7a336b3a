/*
 * Receives one encoding result per task, identified by the session name, the end-of-session flag
 * and the index.
 */
package com.cyvazo.sdk.smartlook.analytics.video;

import android.support.annotation.NonNull;

public interface EncodeCallback {
    void onEncodingFailure(@NonNull String sessionName, boolean isSessionEnd, int sessionIndex);

    void onEncodingSuccess(@NonNull String sessionName, boolean isSessionEnd, int sessionIndex);
}
