/*
 * Stores reward and exchange-rate settings as integers in a private SharedPreferences file. Each
 * setting sits behind a Kotlin property whose getter reads the value and whose setter writes it
 * with apply(). Every property also has an explicit setX function, and the property accessors
 * carry @JvmName so their JVM names differ from those functions. A key that was never written
 * reads as 0.
 */
package com.galsalor.config

import android.content.Context
import android.content.SharedPreferences

class ConfigsManager(context: Context?){

    private val PREFERENCE_NAME = "configuration:GalsaLor"
    private val PREFERENCE_BAHT_RATE = "key:baht_rate"
    private val PREFERENCE_SHAKES_RATE = "key:shakes_rate"
    private val PREFERENCE_COINS_RATE = "key:coins_rate"
    private val PREFERENCE_FIRST_LOGIN = "key:first_login"
    private val PREFERENCE_FIRST_UPLOAD = "key:first_upload"
    private val PREFERENCE_DAILY_COMMENT = "key:daily_comment"
    private val PREFERENCE_DAILY_SHARE = "key:daily_share"

    /**
     * A null context fails at construction with NullPointerException, so every later access can
     * rely on the preferences existing.
     */
    private val preferences : SharedPreferences = context?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) ?: throw NullPointerException()

    var configBahtRate: Int
        get() = preferences.getInt(PREFERENCE_BAHT_RATE, 0)
        /**
         * apply() updates the in-memory value at once and writes to disk in the background, so a
         * read right after this setter already sees the new value.
         */
        @JvmName("putConfigBahtRate") set(config) = preferences.edit().putInt(PREFERENCE_BAHT_RATE, config).apply()
    fun setConfigBahtRate(config: Int) { configBahtRate = config }

    var configShakesRate: Int
        get() = preferences.getInt(PREFERENCE_SHAKES_RATE, 0)
        @JvmName("putConfigShakesRate") set(config) = preferences.edit().putInt(PREFERENCE_SHAKES_RATE, config).apply()
    fun setConfigShakesRate(config: Int) { configShakesRate = config }

    var configCoinsRate: Int
        /**
         * Renamed to readConfigCoinsRate because the explicit getConfigCoinsRate below would
         * otherwise have the same JVM signature as this getter.
         */
        @JvmName("readConfigCoinsRate") get() = preferences.getInt(PREFERENCE_COINS_RATE, 0)
        @JvmName("putConfigCoinsRate") set(config) = preferences.edit().putInt(PREFERENCE_COINS_RATE, config).apply()
    fun setConfigCoinsRate(config: Int) { configCoinsRate = config }
    fun getConfigCoinsRate() = configCoinsRate

    var rewardFirstLogin: Int
        get() = preferences.getInt(PREFERENCE_FIRST_LOGIN, 0)
        @JvmName("putRewardFirstLogin") set(config) = preferences.edit().putInt(PREFERENCE_FIRST_LOGIN, config).apply()
    fun setRewardFirstLogin(config: Int) { rewardFirstLogin = config }

    var rewardFirstUpload: Int
        get() = preferences.getInt(PREFERENCE_FIRST_UPLOAD, 0)
        @JvmName("putRewardFirstUpload") set(config) = preferences.edit().putInt(PREFERENCE_FIRST_UPLOAD, config).apply()
    fun setRewardFirstUpload(config: Int) { rewardFirstUpload = config }

    var rewardDailyComment: Int
        get() = preferences.getInt(PREFERENCE_DAILY_COMMENT, 0)
        @JvmName("putRewardDailyComment") set(config) = preferences.edit().putInt(PREFERENCE_DAILY_COMMENT, config).apply()
    fun setRewardDailyComment(config: Int) { rewardDailyComment = config }

    var rewardDailyShare: Int
        get() = preferences.getInt(PREFERENCE_DAILY_SHARE, 0)
        @JvmName("putRewardDailyShare") set(config) = preferences.edit().putInt(PREFERENCE_DAILY_SHARE, config).apply()
    fun setRewardDailyShare(config: Int) { rewardDailyShare = config }
}
