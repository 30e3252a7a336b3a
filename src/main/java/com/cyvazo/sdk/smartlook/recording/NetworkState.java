/*
 * Tells whether the device's active network is a connected Wi-Fi link.
 */
package com.cyvazo.sdk.smartlook.recording;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvazo.sdk.smartlook.core.AppContext;

public final class NetworkState {
    public static boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // False when there is no active network, when it is not connected, or when it is mobile
        // data or another type.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
