/*
 * Sends screen views, named events and the user ID to Firebase Analytics for one activity. Each
 * method fetches the FirebaseAnalytics instance from the context before using it, so the methods
 * can be called in any order.
 */
package com.galsalor.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsManager(
        val context: Context,
        val activity: Activity
) {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    fun setAnalyticsFirebase(screenName: String) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null)
        // The screen name is also logged as an event of its own, with an empty bundle.
        mFirebaseAnalytics.logEvent("${screenName}", Bundle())

    }

    fun sendLogEvent(eventName: String, bundle: Bundle) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mFirebaseAnalytics.logEvent(eventName, bundle)

    }

    fun sendUserId(userId: String) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mFirebaseAnalytics.setUserId(userId)

    }
}
