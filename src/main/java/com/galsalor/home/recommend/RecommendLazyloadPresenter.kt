/*
 * Requests the next batch of recommended videos for lazy loading and parses the JSON body into
 * Video objects. It reports the list or the FuelError to the listener passed to the constructor.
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

class RecommendLazyloadPresenter(
    private var mListener: RecommendLazyloadListener
) {

    interface RecommendLazyloadListener {
        fun onRecommendLazyloadSuccess(video: ArrayList<Video>)
        fun onRecommendLazyloadFailure(error: FuelError)
    }

    /**
     * Returns at once, and one listener method runs per response. Success or failure depends only
     * on the request, not on whether the list is empty.
     */
    fun getRecommendLazyload(token: String, items: Int) {
        Fuel.request(RecommendRouting.getRecommendLazyload(token, items))
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json = result.value
                        // The anonymous TypeToken subclass keeps the generic ArrayList<Video> type
                        // past erasure, so Gson builds Video objects rather than maps.
                        val type = object : TypeToken<ArrayList<Video>>() {}.type
                        // A body that is not a video array makes Gson throw here, and that error
                        // never reaches onRecommendLazyloadFailure.
                        val videoList: ArrayList<Video> = Gson().fromJson(
                            json.content,
                            type
                        )
                        mListener.onRecommendLazyloadSuccess(videoList)
                    }

                    is Result.Failure -> {
                        mListener.onRecommendLazyloadFailure(result.error)
                    }
                }
            }

    }
}
