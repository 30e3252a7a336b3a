/*
 * Fetches one page of comments for a video and reports to a CommentListener: getComment sends the
 * GetComment route, parses a successful body into a Comment list, and passes a failed request's
 * error to the failure callback.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.comment.listener.CommentListener
import com.galsalor.model.Comment

class CommentPresenter(private var mListener: CommentListener){
    fun getComment(slugVideo:String, skip:String, limit:String){
        Fuel.request(CommentRouting.GetComment(slugVideo,skip,limit)).responseJson { _, _, result ->
            when(result){
                is Result.Success  -> {
                    val json = result.value
                    // An anonymous TypeToken subclass keeps the element type of
                    // ArrayList<Comment>, which erasure would drop, so Gson builds Comment
                    // objects.
                    val typeToken = object: TypeToken<ArrayList<Comment>>() {}.type
                    val arrayCommentData : ArrayList<Comment> = Gson().fromJson((json.content),typeToken)
                    mListener.onLoadCommentDataSuccess(arrayCommentData)
                }
                is Result.Failure -> mListener.onLoadCommentDataFailure(result.error)
            }
        }
    }
}
