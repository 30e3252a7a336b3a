/*
 * Callback for a comment-count load, giving a Video on success or a FuelError.
 */
package com.galsalor.comment.listener

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Video

interface NumCommentListener {
    fun onLoadCommentNumSuccess(comment: Video)
    fun onLoadCommentNumFailure(error: FuelError)
}
