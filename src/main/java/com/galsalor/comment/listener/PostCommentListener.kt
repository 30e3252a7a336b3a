/*
 * Callback for posting a comment, giving the CommentResponse on success or a FuelError.
 */
package com.galsalor.comment.listener

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.CommentResponse

interface PostCommentListener {
    fun onPostCommentSuccess(response: CommentResponse)
    fun onPostCommentFailure(error: FuelError)
}
