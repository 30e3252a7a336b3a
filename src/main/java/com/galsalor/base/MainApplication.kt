package com.galsalor.base

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.galsalor.ImageLoader
import java.util.Locale

/**
 * The app's Application: keeps the folder for the app's video files and gives the ImageLoader
 * its context before any screen loads an image.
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
