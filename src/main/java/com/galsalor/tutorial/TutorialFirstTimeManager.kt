/*
 * Keeps two boolean flags, first time and first record, in a private SharedPreferences file; each
 * reads as true until something writes it. The Kotlin properties only delegate to the explicit
 * functions. The @JvmName renames stop their JVM getters and setters (isFirstTime(),
 * isFirstRecord(), setFirstRecord(Boolean)) from clashing with the functions of the same
 * signature.
 */
package com.galsalor.tutorial

import android.content.Context
import android.content.SharedPreferences

class TutorialFirstTimeManager(context: Context?) {
    private val PREFERENCE_NAME =
        "FirstTimePreferences"
    private val PREFERENCE_KEY_FIRST_TIME =
        "FirstTime"
    private val PREFERENCE_KEY_FIRST_RECORD =
        "FirstRecord"
    /**
     * The context parameter is nullable, but `!!` makes a null context throw during construction.
     */
    private var preferences: SharedPreferences =
        context?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)!!

    val isFirstTime: Boolean
        @JvmName("readFirstTime") get() = isFirstTime()

    var isFirstRecord: Boolean
        @JvmName("readFirstRecord") get() = isFirstRecord()
        @JvmName("putFirstRecord") set(value) = setFirstRecord(value)

    fun isFirstTime(): Boolean {
        return preferences.getBoolean(
            PREFERENCE_KEY_FIRST_TIME,
            true
        )
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so reads
     * right after this already see the new value.
     */
    fun setFirstTime(value: Boolean) {
        preferences.edit().putBoolean(
            PREFERENCE_KEY_FIRST_TIME,
            value
        ).apply()
    }

    fun isFirstRecord(): Boolean {
        return preferences.getBoolean(
            PREFERENCE_KEY_FIRST_RECORD,
            true
        )
    }

    fun setFirstRecord(value: Boolean) {
        preferences.edit().putBoolean(
            PREFERENCE_KEY_FIRST_RECORD,
            value
        ).apply()
    }
}
