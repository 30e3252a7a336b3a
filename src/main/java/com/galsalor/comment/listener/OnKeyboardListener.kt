/*
 * Callback that EditTextComment fires when back is pressed, before the input method handles it.
 */
package com.galsalor.comment.listener

interface OnKeyboardListener{
    fun onKeyboardBack()
}
