package com.galsalor.base

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.cyvazo.sdk.smartlook.analytics.monitor.ActivityMonitor
import com.cyvazo.sdk.smartlook.core.AppContext
import com.cyvazo.sdk.smartlook.core.Identity
import com.cyvazo.sdk.smartlook.recording.ApiClient
import com.galsalor.ImageLoader
import com.galsalor.R
import java.util.Locale

/**
 * The app's Application: keeps the folder for the app's video files, gives the ImageLoader
 * its context before any screen loads an image, and starts the session-recording SDK, which
 * then follows every activity.
 */
class MainApplication : Application() {

    companion object {
        // Folder of the compressed, trimmed and teaser video files (UploadFragment, PreviewFragment).
        lateinit var mAppPath: String
    }

    override fun onCreate() {
        super.onCreate()
        mAppPath = filesDir.absolutePath
        ImageLoader.instance.init(this)
        AppContext.init(this)
        Identity.setApiKey(getString(R.string.sdk_api_key))
        ApiClient.setBaseUrl(getString(R.string.sdk_server))
        ActivityMonitor.registerLifecycleCallbacks()
    }

    /**
     * Puts the app's default language, the one of its default resources, on the given context.
     * Uses only that context, so it also works on an instance that was never attached.
     */
    fun setDefaultLanguage(context: Context) {
        val locale = Locale.ENGLISH
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
