/*
 * An EditText that tells a registered OnKeyboardListener when back is pressed, before the input
 * method sees it, then continues normal handling.
 */
package com.galsalor.comment

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText
import com.galsalor.comment.listener.OnKeyboardListener

class EditTextComment(context: Context?, attrs: AttributeSet) : EditText(context, attrs) {
    /**
     * Set via setOnKeyboardListener before any back press; reading it while unset throws.
     */
    private lateinit var mListener: OnKeyboardListener

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mListener.onKeyboardBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun setOnKeyboardListener(listener: OnKeyboardListener) {
        mListener = listener
    }
}
