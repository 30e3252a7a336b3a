/*
 * Validates the length of the bank account number as the user edits it. When the length is out of
 * range, the field's TextInputLayout shows an error. Otherwise the error is cleared and, 300 ms
 * later, the fragment's checkCompleteVerifyData runs. The fragment's view must exist whenever the
 * text changes.
 */
package com.galsalor.user.verify

import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher

import com.galsalor.R

class BankAccountWatcher(private val fragment: VerifyFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val length = s.toString().length

        // Bank account numbers must be 10 to 15 characters long
        if (10 > length || 15 < length) {
            // A length of 9 or 16 lands here. Lengths 10 through 15 inclusive pass, so a
            // 12-character entry is accepted.
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditBackAccount)
                .error = fragment.getString(R.string.msg_hint_text_bank_account_fail)
        } else {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditBackAccount)
                .isErrorEnabled = false

            Handler().postDelayed({
                fragment.checkCompleteVerifyData()
            }, 300)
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
