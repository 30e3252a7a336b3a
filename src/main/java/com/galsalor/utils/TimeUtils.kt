package com.galsalor.utils

import android.content.Context
import com.galsalor.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class TimeUtils(context: Context) {

    private var mContext = context
    /*
     * DATES USE THE FORMAT YYYY-MM-DDThh:mm:ss.sssZ
     * AND ARE TREATED AS UTC+0
     */
    private val timezone = "UTC+00:00"
    /*
     * @getTextTimeLeft() HANDLE THE TIME AND THE STRING FOR CONTEST STATUS
     * EX: XD LEFT, OR THE EXPIRED MESSAGE ONCE THE DATE IS NO LONGER AHEAD
     */
    fun getTextTimeLeft(expiredDate: String): String {
        val timeDiff = differenceTime(expiredDate)
        return if (!checkIsContestNotBegin(expiredDate) || TimeUnit.MINUTES.convert(timeDiff, TimeUnit.MILLISECONDS) < 1) {
            "" + mContext.getString(R.string.msg_contest_expire)
        } else {
            getTextCommentTime(expiredDate)
        }
    }
    /*
     * @getTextTimeAgo() HANDLE THE TIME AND THE STRING FOR CONTEST STATUS
     * EX: XD AGO
     */
    fun getTextTimeAgo(expiredDate: String): String {
        val timeDiff = differenceTime(expiredDate)
        val day = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS)
        val hour = TimeUnit.HOURS.convert(timeDiff, TimeUnit.MILLISECONDS)
        return if (hour < 1) {
            mContext.getString(R.string.msg_less_hour_left, "< 1")
        } else if (day < 1) {
            mContext.getString(R.string.msg_less_hour_left, hour.toString())
        } else if (day >= 7) {
            mContext.getString(R.string.msg_week_ago, (day / 7).toString())
        } else {
            mContext.getString(R.string.msg_day_ago, day.toString())
        }
    }
    /*
     * @getTextCommentTime() HANDLE THE TIME AND THE STRING FOR THE COMMENT
     */
    fun getTextCommentTime(dateCreated: String): String {
        val timeDiff = differenceTime(dateCreated)
        val minute = TimeUnit.MINUTES.convert(timeDiff, TimeUnit.MILLISECONDS)
        val hour = TimeUnit.HOURS.convert(timeDiff, TimeUnit.MILLISECONDS)
        val day = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS)
        return if (minute < 1) {
            mContext.getString(R.string.msg_comment_moment)
        } else if (minute in 1..59) {
            mContext.getString(R.string.msg_comment_min, minute.toString())
        } else if (hour in 1..23) {
            mContext.getString(R.string.msg_comment_hour, hour.toString())
        } else if (hour >= 24 && day < 7) {
            mContext.getString(R.string.msg_comment_day, (hour / 24).toString())
        } else if (day in 7..29) {
            mContext.getString(R.string.msg_comment_week, (day / 7).toString())
        } else if (day in 30..364) {
            mContext.getString(R.string.msg_comment_month, (day / 30).toString())
        } else if (day >= 365) {
            mContext.getString(R.string.msg_comment_year, (day / 365).toString())
        } else {
            mContext.getString(R.string.msg_comment_year)
        }
    }
    /*
     * @getTextCurrentDate() FORMAT THE GIVEN DATE WITH THE DATE FORMAT BELOW
     */
    fun getTextCurrentDate(currentDate: Date): String {
        val formatter = setFormatter()
        return formatter.format(currentDate)
    }
    /*
     * TRUE WHEN THE RELEASE DATE IS STILL IN THE FUTURE
     */
    fun checkIsContestNotBegin(releaseDate: String): Boolean {
        val formatter = setFormatter()
        val dateRelease = formatter.parse(releaseDate)
        val diff = Calendar.getInstance().time.time - dateRelease.time
        return diff < 0
    }
    /*
     * THE DATE FORMAT
     * EX: 2018-09-12T08:10:00.345Z
     */
    private fun setFormatter(): SimpleDateFormat {
        val formatter = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.getDefault()
        )
        formatter.timeZone = TimeZone.getTimeZone(timezone)
        return formatter
    }
    /*
     * @differenceTime() CALCULATE THE TIME DIFFERENCE
     */
    private fun differenceTime(expiredDate: String): Long {
        val formatter = setFormatter()
        val date = formatter.parse(expiredDate)
        return Math.abs(date.time - Calendar.getInstance().time.time)
    }
}
