/*
 * Callback for loading replies; success gives the replies and the position they belong to.
 */
package com.galsalor.comment.listener

import com.github.kittinunf.fuel.core.FuelError
import com.galsalor.model.Comment

interface ReplyListener {
    fun onLoadReplySuccess(reply: ArrayList<Comment>, position: Int)
    fun onLoadReplyFailure(error: FuelError)
}
