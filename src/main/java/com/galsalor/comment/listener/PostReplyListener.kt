/*
 * Callback for posting a reply; success also gives the position of the comment replied to.
 */
package com.galsalor.comment.listener

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.CommentResponse

interface PostReplyListener {
    fun onPostReplySuccess(response: CommentResponse, positionCommentToReply: Int)
    fun onPostReplyFailure(error: FuelError)
}
