/*
 * Asks the backend's configs for the newest version the app must have (force_update_version) and
 * the store page to get it from (force_update_url). The listener is called only when this app's
 * version is older; a reply without these fields, or a failed call, asks for no update.
 */
package com.galsalor.base

import android.content.Context
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.galsalor.BuildConfig
import com.galsalor.route.ConfigRouting
import org.json.JSONObject

class ForceUpdateChecker(context: Context) {

    private val KEY_UPDATE_VERSION = "force_update_version"
    private val KEY_UPDATE_URL = "force_update_url"

    fun check(listener: OnUpdateNeededListener) {
        Fuel.request(ConfigRouting.GetConfig())
                .responseJson { _, _, result ->
                    if (result is Result.Success) {
                        val configs = JSONObject(result.value.content)
                        val updateVersion = configs.optString(KEY_UPDATE_VERSION)
                        val updateUrl = configs.optString(KEY_UPDATE_URL)
                        if (updateVersion.isNotEmpty() && updateUrl.isNotEmpty()
                                && isOlder(BuildConfig.VERSION_NAME, updateVersion)) {
                            listener.onUpdateNeeded(updateUrl, updateVersion)
                        }
                    }
                }
    }

    /**
     * Compares dotted versions number by number, a missing number counting as 0: "1.4.2" is older
     * than "1.5" and "1.10.0", and not older than "1.4".
     */
    private fun isOlder(version: String, required: String): Boolean {
        val current = version.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val newest = required.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(current.size, newest.size)) {
            val a = current.getOrElse(i) { 0 }
            val b = newest.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }

    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String, updateVersion: String)
    }
}
