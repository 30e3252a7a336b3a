package com.galsalor.utils

import android.content.Context
import java.util.UUID

object Utility {

    private const val PREFERENCE_NAME = "utility:GalsaLor"
    private const val PREFERENCE_UUID = "key:uuid"

    /** An id made once for this install and kept in SharedPreferences. */
    fun getUUID(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        return preferences.getString(PREFERENCE_UUID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(PREFERENCE_UUID, it).apply()
        }
    }
}
