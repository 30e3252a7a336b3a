/*
 * Posts a reply under an existing comment and reports the parsed CommentResponse or the request
 * error to a PostReplyListener.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.comment.listener.PostReplyListener
import com.galsalor.model.CommentResponse

class PostReplyPresenter(private var mListener: PostReplyListener) {

    fun postReply(token:String,comment:String,slugComment: String,positionCommentToReply:Int) {
        // PostReply takes the slug before the text, the reverse of this method's parameter order,
        // so the two arguments are swapped here.
        Fuel.request(CommentRouting.PostReply(token, slugComment, comment)).responseJson { _, _, result ->
            when (result) {
                is Result.Success -> {
                    val json = result.value
                    val typeToken = object : TypeToken<CommentResponse>() {}.type
                    val replyData: CommentResponse = Gson().fromJson((json.content), typeToken)
                    // positionCommentToReply is never sent. It is only passed back with the reply
                    // so the caller can match it to the comment it replied to.
                    mListener.onPostReplySuccess(replyData,positionCommentToReply)
                }
                is Result.Failure -> mListener.onPostReplyFailure(result.error)
            }
        }
    }
}
