/*
 * Builds and posts the app's push notifications and routes a tapped data payload to the activity
 * it names. Both send methods follow one shape: they wrap a target-activity intent carrying the
 * url extras in a back-stack pending intent. From Android O on they post it on the "news" channel
 * with the default sound; before O they post it with high priority instead. handleDataNotification
 * reads link, image and slug extras from an incoming intent and picks the activity by type. It
 * signs the user out for a logout type, then starts MainActivity with the target on top. The
 * companion keys are the same payload field names the messaging service reads.
 */
package com.galsalor.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import com.facebook.login.LoginManager
import com.galsalor.MainActivity
import com.galsalor.R
import com.galsalor.login.UserLoginManager
import com.galsalor.notification.image.NotificationImageActivity
import com.galsalor.notification.webview.NotificationWebViewActivity

/**
 * Carries no per-notification state; the messaging service creates a new instance for each
 * message.
 */
class NotificationUtils {
    /**
     * Both send methods use this one channel id, so web and image notifications share one set of
     * user channel settings.
     */
    private val CHANNEL_ID = "news"
    private val BUNDLE_KEY_BG = "fromBG"
    /**
     * Its value is copied into the web view intent under BUNDLE_KEY_BG. No other method reads it.
     */
    private var fromBackground = false

    /**
     * Posts a notification that opens url in NotificationWebViewActivity. The contest case also
     * arrives here, with a url already built from the site address and slug.
     */
    fun sendNotificationWebView(
        context: Context, url: String,
        title: String, body: String
    ) {
        // Large icon, decoded from a bundled drawable on every call.
        val bitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_noti)
        val intent = Intent(context, NotificationWebViewActivity::class.java).apply {
            putExtra(BUNDLE_KEY_URL, url)
            putExtra(BUNDLE_KEY_BG, fromBackground)
        }

        // The back stack is the activity's declared parents followed by the target intent, so Back
        // from the web view goes to its declared parent. Request code 0 with FLAG_UPDATE_CURRENT
        // means a pending intent still held for an earlier notification of this activity gets its
        // extras replaced by this url.
        val pendingIntent = TaskStackBuilder.create(context).run {
            addParentStack(NotificationWebViewActivity::class.java)
            addNextIntent(intent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Channels exist only from Android O, where importance comes from the channel; older
        // versions rank the notification through setPriority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Here the channel name shown in system settings comes from a string resource.
            // sendNotificationImage registers the same id with the literal name "news".
            // Registering an existing id only updates its name, so the visible name is whichever
            // call ran last.
            val name = context.getString(R.string.default_notification_channel_id)

            val mChannel = NotificationChannel(
                CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_HIGH
            )
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_app_noti_statusbar)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(ContextCompat.getColor(context, R.color.ss_green))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel must exist before notify on O and later. Re-registering an existing id
            // does not reset the importance the user chose.
            notificationManager.createNotificationChannel(mChannel)
            // Fixed id 0 is shared with sendNotificationImage, so each new notification replaces
            // the one currently shown instead of stacking.
            notificationManager.notify(0, notificationBuilder.build())
        } else {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_app_noti_statusbar)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(0, notificationBuilder.build())
        }
    }

    /**
     * Same flow as sendNotificationWebView, but it targets NotificationImageActivity and also
     * passes pictureUrl under BUNDLE_KEY_IMAGE. It adds no BUNDLE_KEY_BG extra.
     */
    fun sendNotificationImage(
        context: Context, url: String,
        title: String, body: String, pictureUrl: String
    ) {
        val bitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_app_noti)
        val intent = Intent(context, NotificationImageActivity::class.java).apply {
            putExtra(BUNDLE_KEY_URL, url)
            putExtra(BUNDLE_KEY_IMAGE, pictureUrl)
        }

        val pendingIntent = TaskStackBuilder.create(context).run {
            addParentStack(NotificationImageActivity::class.java)
            addNextIntent(intent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel =
                NotificationChannel(CHANNEL_ID, "news", NotificationManager.IMPORTANCE_HIGH)
            val defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_app_noti_statusbar)
                .setContentTitle(title)
                .setContentText(body)
                .setColor(context.getColor(R.color.ss_green))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(pendingIntent)

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                createNotificationChannel(mChannel)
                notify(0, notificationBuilder.build())
            }
        } else {
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_app_noti_statusbar)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(0, notificationBuilder.build())
        }
    }

    /**
     * Handles a notification tap whose payload arrived as intent extras. A null type does nothing
     * at all.
     */
    fun handleDataNotification(
        context: Context,
        type: String?,
        intent: Intent
    ) {
        type?.let {
            // Throws if the intent carries no extras. Individual missing keys only give null
            // strings.
            val extras = intent.extras!!
            val linkUrl = extras.getString(KEY_LINK_URL)
            val pictureUrl = extras.getString(KEY_IMAGE_URL)
            val slug = extras.getString(KEY_SLUG)
            // Contest links open in the web view; logout and unknown types fall back to
            // MainActivity.
            val mainClass: Class<*> = when (it) {
                KEY_TYPE_IMAGE ->
                    NotificationImageActivity::class.java
                KEY_TYPE_WEB ->
                    NotificationWebViewActivity::class.java
                KEY_TYPE_CONTEST ->
                    NotificationWebViewActivity::class.java
                else ->
                    MainActivity::class.java
            }

            val intentMain = Intent(context, mainClass)
            when (it) {
                KEY_TYPE_WEB, KEY_TYPE_IMAGE -> intentMain.putExtra(BUNDLE_KEY_URL, linkUrl)
                // Example: slug "abc" gives the app_website value followed by "/contest/abc".
                KEY_TYPE_CONTEST -> intentMain.putExtra(
                    BUNDLE_KEY_URL,
                    context.getString(R.string.app_website) + "/contest/" + slug
                )
                else ->
                    Unit
            }
            // Added for every type; it is null when the payload had no image url.
            intentMain.putExtra(BUNDLE_KEY_IMAGE, pictureUrl)

            // NOTE : A logout message signs the user out locally if still logged in.
            if (it == KEY_TYPE_LOGOUT) {
                // Also signs out of the Facebook SDK, the same steps as the service's logout
                // branch.
                if (UserLoginManager(context).isLogin()) {
                    UserLoginManager(context).userLogout()
                    LoginManager.getInstance().logOut()
                }
            }

            // Forward to main activity when origin activity closes and opened through push notification
            val intent = Intent(context, MainActivity::class.java)
            // The intents start in order, so intentMain ends on top with MainActivity and its
            // declared parents beneath it. The builder flags the first intent to start a new task,
            // which lets this run from a non-activity context.
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(MainActivity::class.java)
            stackBuilder.addNextIntent(intent)
            stackBuilder.addNextIntent(intentMain)
            ContextCompat.startActivities(context, stackBuilder.intents)
        }
    }

    /**
     * Payload keys and intent extra names. The service imports the payload keys, so changing a
     * value here changes what it reads from messages.
     */
    companion object {
        const val BUNDLE_KEY_URL = "noti:url"
        const val BUNDLE_KEY_IMAGE = "noti:image"
        const val KEY_TYPE = "type"
        const val KEY_TYPE_WEB = "web"
        const val KEY_TYPE_IMAGE = "image"
        const val KEY_TYPE_CONTEST = "new_contest"
        const val KEY_TYPE_LOGOUT = "logout"
        const val KEY_LINK_URL = "link_url"
        const val KEY_IMAGE_URL = "image_url"
        /**
         * The slug is read from the "uniqId" payload key.
         */
        const val KEY_SLUG = "uniqId"
    }
}
