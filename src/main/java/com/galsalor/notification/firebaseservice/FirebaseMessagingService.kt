/*
 * Receives Firebase Cloud Messaging messages and turns each into a local action chosen by its data
 * type field. Web, image and contest types post a notification through NotificationUtils. Logout
 * signs the user out of the app and the Facebook SDK. Any other type, including a missing one,
 * launches MainActivity. Token refreshes are only logged.
 */
package com.galsalor.notification.firebaseservice

import android.content.Intent
import android.util.Log
import com.facebook.login.LoginManager
import com.google.firebase.messaging.RemoteMessage
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.notification.NotificationUtils
import com.galsalor.notification.NotificationUtils.Companion.KEY_IMAGE_URL
import com.galsalor.notification.NotificationUtils.Companion.KEY_LINK_URL
import com.galsalor.notification.NotificationUtils.Companion.KEY_SLUG
import com.galsalor.notification.NotificationUtils.Companion.KEY_TYPE
import com.galsalor.notification.NotificationUtils.Companion.KEY_TYPE_CONTEST
import com.galsalor.notification.NotificationUtils.Companion.KEY_TYPE_IMAGE
import com.galsalor.notification.NotificationUtils.Companion.KEY_TYPE_LOGOUT
import com.galsalor.notification.NotificationUtils.Companion.KEY_TYPE_WEB

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Kotlin's toString on null gives the text "null", so a missing title, body or data field
        // becomes that string rather than null. A message with no type therefore falls to the else
        // branch.
        val title = remoteMessage?.notification?.title.toString()
        val message = remoteMessage?.notification?.body.toString()
        val type = remoteMessage?.data?.get(KEY_TYPE).toString()
        val slug = remoteMessage?.data?.get(KEY_SLUG).toString()
        val pictureUrl = remoteMessage?.data?.get(KEY_IMAGE_URL).toString()
        val linkUrl = remoteMessage?.data?.get(KEY_LINK_URL).toString()

        when (type) {
            KEY_TYPE_WEB -> {
                NotificationUtils().also {
                    it.sendNotificationWebView(this, linkUrl, title, message)
                }
            }
            // linkUrl and pictureUrl come from the link_url and image_url data keys.
            KEY_TYPE_IMAGE -> {
                NotificationUtils().also {
                    it.sendNotificationImage(this, linkUrl, title, message, pictureUrl)
                }
            }
            KEY_TYPE_CONTEST -> {
                // Example: slug "abc" gives the app_website value plus "/contest/abc", the same
                // url handleDataNotification builds.
                val webLink = getString(R.string.app_website) + "/contest/" + slug
                NotificationUtils().also {
                    it.sendNotificationWebView(this, webLink, title, message)
                }
            }
            // Posts no notification; it only clears the session when one exists.
            KEY_TYPE_LOGOUT -> {
                if (UserLoginManager(baseContext).isLogin()) {
                    UserLoginManager(baseContext).userLogout()
                    LoginManager.getInstance().logOut()
                }
            }
            else -> {
                // Unknown types open the main activity in a fresh task
                Intent(baseContext, MainActivity::class.java).also {
                    // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
                    // removes whatever activities the app's task already held.
                    it.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(it)
                }
            }
        }
    }

    /**
     * Only records that a refresh happened; the token itself is neither logged nor stored here.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        Log.d("NewFirebaseToken", "Refreshed token")
    }
}
