/*
 * Loads a single video record through the GetVideo route and reports it to a NumCommentListener. A
 * successful body is parsed into a Video, and a failed request's error goes to the failure
 * callback.
 */
package com.galsalor.comment.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.comment.listener.NumCommentListener
import com.galsalor.model.Video

class NumCommentPresenter(private var mListener: NumCommentListener) {
    fun getVideo(slugVideo:String){
        // The callback runs only once the response arrives, so getVideo returns at once and
        // results reach only the listener.
        Fuel.request(CommentRouting.GetVideo(slugVideo)).responseJson { _, _, result ->
            when(result){
                is Result.Success  -> {
                    val json = result.value
                    val typeToken = object: TypeToken<Video>() {}.type
                    val videoData : Video = Gson().fromJson((json.content),typeToken)
                    mListener.onLoadCommentNumSuccess(videoData)
                }
                is Result.Failure -> mListener.onLoadCommentNumFailure(result.error)
            }
        }
    }
}
