package com.galsalor.utils

import android.content.Context
import android.net.ConnectivityManager

class ConnectionUtils {

    /** Whether the device has a connected network (needs ACCESS_NETWORK_STATE). */
    fun isConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
