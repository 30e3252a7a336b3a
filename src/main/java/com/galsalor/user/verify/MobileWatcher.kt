/*
 * Checks the length of the mobile number on every edit and picks one of three outcomes. Exactly 10
 * characters clears the error and schedules the fragment's duplicate-mobile check after 300 ms.
 * Shorter and longer entries each get their own error message.
 */
package com.galsalor.user.verify

import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher

import com.galsalor.R

class MobileWatcher(private val fragment: VerifyFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Mobile numbers are exactly 10 digits long
        if (s.toString().length == 10) {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditMobile).isErrorEnabled =
                false

            // Each 10-character edit posts a new callback, and earlier ones are not cancelled. The
            // lambda reads s only when it runs, so it sees the text as it stands once the delay
            // ends.
            Handler().postDelayed({
                fragment.checkDuplicateMobile(s.toString())
            }, 300)
        } else if (s.toString().length < 10) {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditMobile)
                .error =
                fragment.getString(R.string.msg_hint_text_mobile_less)
        } else {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditMobile)
                .error =
                fragment.getString(R.string.msg_hint_text_mobile_more)
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {

    }
}
