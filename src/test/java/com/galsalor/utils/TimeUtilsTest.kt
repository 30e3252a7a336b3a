/*
 * Checks TimeUtils' relative time texts for dates a fixed span before now. ago formats that past
 * moment with getTextCurrentDate, and the other methods parse the text it returns, so every
 * assertion also covers that round trip. TimeUtils takes the Robolectric application as its
 * context.
 */
package com.galsalor.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimeUtilsTest {

    private val mTimeUtils = TimeUtils(RuntimeEnvironment.getApplication())

    /**
     * The span is subtracted from the current time, so each assertion measures from the moment it
     * runs.
     */
    private fun ago(millis: Long) = mTimeUtils.getTextCurrentDate(Date(System.currentTimeMillis() - millis))

    @Test
    fun commentTimeTakesTheLargestWholeUnit() {
        assertEquals("Just now", mTimeUtils.getTextCommentTime(ago(TimeUnit.SECONDS.toMillis(20))))
        assertEquals("5 min", mTimeUtils.getTextCommentTime(ago(TimeUnit.MINUTES.toMillis(5))))
        // 190 minutes is 3 h 10 min and shows as 3 h. Likewise 50 h becomes 2 d and 15 days become
        // 2 w: the largest whole unit, rounded down.
        assertEquals("3 h", mTimeUtils.getTextCommentTime(ago(TimeUnit.MINUTES.toMillis(190))))
        assertEquals("2 d", mTimeUtils.getTextCommentTime(ago(TimeUnit.HOURS.toMillis(50))))
        assertEquals("2 w", mTimeUtils.getTextCommentTime(ago(TimeUnit.DAYS.toMillis(15))))
        // 95 days is past three months but short of four, so it shows 3 mo.
        assertEquals("3 mo", mTimeUtils.getTextCommentTime(ago(TimeUnit.DAYS.toMillis(95))))
        assertEquals("1 y", mTimeUtils.getTextCommentTime(ago(TimeUnit.DAYS.toMillis(400))))
    }

    @Test
    fun contestTimesSayEndedOrAgo() {
        // Any end time already in the past reads Ended, whether it was 30 seconds or 2 days ago.
        assertEquals("Ended", mTimeUtils.getTextTimeLeft(ago(TimeUnit.SECONDS.toMillis(30))))
        assertEquals("Ended", mTimeUtils.getTextTimeLeft(ago(TimeUnit.DAYS.toMillis(2))))
        // Under an hour is not broken into minutes and shows as < 1 h ago.
        assertEquals("< 1 h ago", mTimeUtils.getTextTimeAgo(ago(TimeUnit.MINUTES.toMillis(30))))
        assertEquals("2 w ago", mTimeUtils.getTextTimeAgo(ago(TimeUnit.DAYS.toMillis(15))))
    }
}
