/*
 * Fixes the number formats of TextUtils: counts with comma thousands separators, shake counts cut
 * to whole thousands or millions, and contest names turned into one hashtag with a leading space.
 */
package com.galsalor.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class TextUtilsTest {

    private val mTextUtils = TextUtils()

    @Test
    fun countsGetThousandsSeparators() {
        assertEquals("999", mTextUtils.convertNumberToString(999))
        assertEquals("1,234,567", mTextUtils.convertNumberToString(1234567))
    }

    @Test
    fun shakeCountsAreShortenedToThousandsAndMillions() {
        assertEquals("999", mTextUtils.convertShakeToString(999))
        // 1500 shows as 1k, not 2k or 1.5k, so the short form drops the remainder rather than
        // rounding.
        assertEquals("1k", mTextUtils.convertShakeToString(1500))
        assertEquals("123k", mTextUtils.convertShakeToString(123456))
        assertEquals("12M", mTextUtils.convertShakeToString(12345678))
    }

    @Test
    fun contestNamesBecomeOneHashtag() {
        assertEquals(" #SummerDance", mTextUtils.contestHashtag("Summer Dance"))
        // A name that already starts with # does not get a second one.
        assertEquals(" #Dance", mTextUtils.contestHashtag("#Dance"))
    }
}
