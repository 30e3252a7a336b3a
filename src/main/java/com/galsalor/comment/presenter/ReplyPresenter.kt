/*
 * Fetches one page of replies to a comment over HTTP and hands the result to a ReplyListener. A
 * failure goes to onLoadReplyFailure with the Fuel error. A success is parsed from the JSON body
 * into a list of Comment and sent on with the caller's position unchanged.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.comment.listener.ReplyListener
import com.galsalor.model.Comment

class ReplyPresenter(private var mListener: ReplyListener){

    fun getReply(slug_comment: String, skip: String, limit: String,position: Int) {
        Fuel.request(CommentRouting.GetReply(slug_comment,skip,limit))
                .timeoutRead(120 * 1000)
                .timeout(120 * 1000)
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            val error = result.error
                            mListener.onLoadReplyFailure(error)
                        }
                        is Result.Success -> {
                            val data = result.value
                            // The anonymous TypeToken keeps the ArrayList<Comment> generic type
                            // that Gson needs to build the list.
                            val type = object : TypeToken<java.util.ArrayList<Comment>>() {}.type
                            val comment = Gson().fromJson<java.util.ArrayList<Comment>>(data.content, type)
                            mListener.onLoadReplySuccess(comment,position)
                        }
                    }
                }
    }
}
