/*
 * Posts a new comment as the user identified by the token and reports the parsed CommentResponse
 * or the request error to a PostCommentListener.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.comment.listener.PostCommentListener
import com.galsalor.model.CommentResponse

class PostCommentPresenter(private var mListener: PostCommentListener) {
    /**
     * The slugComment argument fills the PostComment route's slugVideo, so it names the video in
     * the request path.
     */
    fun postComment(token:String,slugComment: String,comment:String){
            // Unlike the other requests here, this one sets both the connect and read timeouts to
            // 120000 ms, which is two minutes.
            Fuel.request(CommentRouting.PostComment(token,slugComment,comment))
                    .timeoutRead(120000)
                    .timeout(120000)
                    .responseJson { _, _, result ->
                when(result){
                    is Result.Success  -> {
                        val json = result.value
                        val typeToken = object: TypeToken<CommentResponse>() {}.type
                        val commentData : CommentResponse = Gson().fromJson((json.content),typeToken)
                        mListener.onPostCommentSuccess(commentData)
                    }
                    is Result.Failure -> mListener.onPostCommentFailure(result.error)
                }
            }
        }
    }
