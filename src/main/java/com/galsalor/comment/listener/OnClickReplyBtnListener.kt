/*
 * Callbacks from comment list taps: reply, load more comments or replies, and user taps.
 */
package com.galsalor.comment.listener

interface OnClickReplyBtnListener {
    fun onClickedReplyBtn(position: Int, slug_comment: String)
    fun onMoreComment()
    fun onMoreReply(commentSlug: String, position: Int)
    fun onClickUserComment(position: Int)
}
