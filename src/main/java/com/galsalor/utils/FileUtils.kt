/*
 * Turns a picked file's Uri into a path that file-based APIs can open. A file Uri is its own path;
 * a content Uri gives the path its provider stores, or, when the provider keeps no file of its own
 * (documents, cloud), the content is copied into the cache folder and that copy's path is given.
 */
package com.galsalor.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

object FileUtils {

    fun getPath(context: Context, uri: Uri): String {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }

        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && cursor.moveToFirst() && cursor.getString(index) != null) {
                return cursor.getString(index)
            }
        }

        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
        val copy = File(context.cacheDir, "picked_${System.currentTimeMillis()}" + (extension?.let { ".$it" } ?: ""))
        context.contentResolver.openInputStream(uri).use { input ->
            copy.outputStream().use { output -> input.copyTo(output) }
        }
        return copy.absolutePath
    }
}
