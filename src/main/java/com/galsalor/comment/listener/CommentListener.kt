/*
 * Callback for loading a comment list, giving the comments on success or a FuelError.
 */
package com.galsalor.comment.listener

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Comment

interface CommentListener {
    fun onLoadCommentDataSuccess(comment: ArrayList<Comment>)
    fun onLoadCommentDataFailure(error: FuelError)
}
