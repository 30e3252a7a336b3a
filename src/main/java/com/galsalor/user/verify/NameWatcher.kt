/*
 * Calls the fragment's checkCompleteVerifyData 300 ms after every edit of this field. Unlike the
 * other watchers, it does no validation and sets no error.
 */
package com.galsalor.user.verify

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

class NameWatcher(private val fragment: VerifyFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        Handler().postDelayed({
            fragment.checkCompleteVerifyData()
        }, 300)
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
