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

    private val preferences : SharedPreferences = context?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) ?: throw NullPointerException()

    var configBahtRate: Int
        get() = preferences.getInt(PREFERENCE_BAHT_RATE, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_BAHT_RATE, config).apply()

    var configShakesRate: Int
        get() = preferences.getInt(PREFERENCE_SHAKES_RATE, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_SHAKES_RATE, config).apply()

    var configCoinsRate: Int
        get() = preferences.getInt(PREFERENCE_COINS_RATE, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_COINS_RATE, config).apply()

    var rewardFirstLogin: Int
        get() = preferences.getInt(PREFERENCE_FIRST_LOGIN, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_FIRST_LOGIN, config).apply()

    var rewardFirstUpload: Int
        get() = preferences.getInt(PREFERENCE_FIRST_UPLOAD, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_FIRST_UPLOAD, config).apply()

    var rewardDailyComment: Int
        get() = preferences.getInt(PREFERENCE_DAILY_COMMENT, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_DAILY_COMMENT, config).apply()

    var rewardDailyShare: Int
        get() = preferences.getInt(PREFERENCE_DAILY_SHARE, 0)
        set(config) = preferences.edit().putInt(PREFERENCE_DAILY_SHARE, config).apply()
}
