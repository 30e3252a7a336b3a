/*
 * Accepts the national id only when it is exactly 13 characters long. In that case the field error
 * is cleared and checkCompleteVerifyData runs 300 ms later. Any other length shows one failure
 * message and schedules nothing.
 */
package com.galsalor.user.verify

import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher

import com.galsalor.R

class NationalIdWatcher(private val fragment: VerifyFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // National id numbers are exactly 13 characters long
        if (s.toString().length == 13) {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditNationalId)
                .isErrorEnabled = false

            Handler().postDelayed({
                fragment.checkCompleteVerifyData()
            }, 300)
        } else {
            // Both 12 and 14 characters end up here, with the same message.
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditNationalId)
            .error = fragment.getString(R.string.msg_hint_text_national_id_fail)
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
