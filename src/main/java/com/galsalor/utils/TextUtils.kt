/*
 * Formats integers for display. Both converters insert a comma every three digits counted from the
 * right, and convertShakeToString then cuts the result to a short k or M form. contestHashtag
 * turns a name into a hashtag with a leading space.
 */
package com.galsalor.utils

class TextUtils {

    fun convertShakeToString(shake: Int): String {
        val stringNumber = shake.toString()
        var newStringNumber = ""
        newStringNumber = if (stringNumber.length > 3) {
            var i = 1
            for (char in stringNumber.reversed()) {
                // The i != stringNumber.length check keeps a comma off the leftmost digit, so
                // 123456 gives "123,456" rather than ",123,456".
                newStringNumber += if (i % 3 == 0 && i != 0 && i != stringNumber.length) {
                    "$char,"
                } else {
                    char
                }
                i += 1
            }
            val sub = newStringNumber.reversed()
            // Lengths 4 to 6 keep the digits before the first comma: 12345 becomes "12,345", and
            // the substring up to index 1 gives "12k". 1234567 gives "1M".
            if (4 > stringNumber.length || 6 < stringNumber.length) {
                sub.substring(0..(sub.length - 9)) + "M"
            } else {
                sub.substring(0..(sub.length - 5)) + "k"
            }
        } else {
            shake.toString()
        }
        return newStringNumber
    }

    fun convertNumberToString(shake: Int): String {
        val stringNumber = shake.toString()
        var newStringNumber = ""
        newStringNumber = if (stringNumber.length > 3) {
            var i = 1
            for (char in stringNumber.reversed()) {
                newStringNumber += if (i % 3 == 0 && i != 0 && i != stringNumber.length) {
                    "$char,"
                } else {
                    char
                }
                i += 1
            }
            newStringNumber.reversed()
        } else {
            shake.toString()
        }
        return newStringNumber
    }

    /**
     * Strips every space and adds a "#" only if it is missing: "Summer Fun" yields " #SummerFun".
     */
    fun contestHashtag(contestName: String): String {
        return if (contestName.startsWith("#")) {
            " " + contestName.replace(" ", "")
        } else {
            " #" + contestName.replace(" ", "")
        }
    }
}
