package com.galsalor.comment

import com.galsalor.comment.listener.OnKeyboardListener

class VideoCommentFragmentOnViewCreatedClosure4x2 internal constructor() : OnKeyboardListener {

    override fun onKeyboardBack() {
    }

}
