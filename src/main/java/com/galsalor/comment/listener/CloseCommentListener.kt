/*
 * Callback invoked when comments are closed, given numComment and a position.
 */
package com.galsalor.comment.listener

interface CloseCommentListener {
    fun onCloseComment(numComment: Int, position: Int)
}
