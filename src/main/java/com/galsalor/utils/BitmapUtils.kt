/*
 * Saves a picked picture (avatar, verification document) as a JPEG file in the app's folder, so it
 * can be shown from its path and uploaded as a file.
 */
package com.galsalor.utils

import android.graphics.Bitmap
import com.galsalor.base.MainApplication
import java.io.File

class BitmapUtils {

    private val JPEG_QUALITY = 90

    /**
     * Returns the path of the saved file; each call writes a new file.
     */
    fun saveImage(bitmap: Bitmap): String {
        val file = File(MainApplication.mAppPath, "IMG_${System.currentTimeMillis()}.jpg")
        file.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        }
        return file.absolutePath
    }
}
