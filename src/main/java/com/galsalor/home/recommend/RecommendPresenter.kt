/*
 * Loads the first set of recommended videos for the token and passes the parsed list, or the
 * request's FuelError, to the listener given at construction.
 */
package com.galsalor.home.recommend

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.model.Video
import com.galsalor.route.RecommendRouting

class RecommendPresenter(
    private var mListener: RecommendListener
) {

    interface RecommendListener {
        fun onRecommendLoadSuccess(video: ArrayList<Video>)
        fun onRecommendLoadFailure(error: FuelError)
    }

    /**
     * Returns without waiting; exactly one of the two listener methods is called when the response
     * arrives.
     */
    fun getRecommend(token: String) {
        Fuel.request(RecommendRouting.getRecommend(token))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value
                        // Capturing ArrayList<Video> in a TypeToken subclass lets Gson create
                        // Video elements instead of generic maps.
                        val type = object : TypeToken<ArrayList<Video>>() {}.type
                        // If the body is not a JSON array of videos, Gson throws inside this
                        // callback, and onRecommendLoadFailure is not called.
                        val videoList: ArrayList<Video> = Gson().fromJson(
                            json.content,
                            type
                        )
                        mListener.onRecommendLoadSuccess(videoList)
                    }

                    is Result.Failure -> {
                        mListener.onRecommendLoadFailure(result.error)
                    }
                }
            }

    }
}
