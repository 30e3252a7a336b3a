/*
 * Fetches the notification feed for a token over HTTP with Fuel and reports the outcome through a
 * NotificationFeedListener. On success, Gson parses the JSON body into a list of NotificationFeed.
 * On failure, the FuelError is passed on unchanged.
 */
package com.galsalor.home.notification

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.model.NotificationFeed
import com.galsalor.route.NotificationRouting
import java.util.ArrayList

class NotificationFeedPresenter(listener: NotificationFeedListener) {
    private var mListener = listener

    fun getNotificationFeed(token: String) {
        Fuel.request(NotificationRouting.getNotificationFeed(token)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val dataNotification = result.value
                    // An anonymous TypeToken subclass keeps the ArrayList<NotificationFeed>
                    // element type that erasure would drop.
                    val listType = object : TypeToken<ArrayList<NotificationFeed>>() {}.type
                    val notifications = Gson().fromJson<ArrayList<NotificationFeed>>(dataNotification.content, listType)
                    mListener.onGetNotificationSuccess(notifications)
                }
                is Result.Failure -> {
                    val errorResponse = result.error
                    mListener.onGetNotificationFailure(errorResponse)
                }
            }
        }
    }

    interface NotificationFeedListener {
        fun onGetNotificationFailure(error: FuelError)
        fun onGetNotificationSuccess(notification: ArrayList<NotificationFeed>)
    }
}
