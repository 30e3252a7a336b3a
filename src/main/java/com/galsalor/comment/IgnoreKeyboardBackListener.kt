/*
 * Keyboard listener whose onKeyboardBack does nothing, so that event is dropped.
 */
package com.galsalor.comment

import com.galsalor.comment.listener.OnKeyboardListener

class IgnoreKeyboardBackListener internal constructor() : OnKeyboardListener {

    override fun onKeyboardBack() {
    }

}
