/*
 * Runs a loose e-mail check on each edit. Text that contains both "@" and "." clears the field
 * error and, after 300 ms, goes to the fragment's duplicate check. Any other text sets an error
 * message.
 */
package com.galsalor.user.verify

import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher

import com.galsalor.R

class EmailWatcher(private val fragment: VerifyFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Only the presence of each character is tested, not their order, so "a.b@c" passes while
        // "a@b" fails for lacking a dot.
        if (s.toString().contains("@") && s.toString().contains(".")) {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditEmail).isErrorEnabled = false

            // Check the e-mail against existing accounts after a short delay
            Handler().postDelayed({
                fragment.checkDuplicateEmail(s.toString())
            }, 300)
        } else {
            fragment.view!!.findViewById<TextInputLayout>(R.id.layoutEditEmail)
                .error =
                fragment.getString(R.string.msg_hint_text_email_wrong)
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
