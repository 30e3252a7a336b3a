/*
 * Requests more of a contest's videos in three orderings: top, fresh and hot. Each ordering has
 * its own ContestRouting route built from slug, token and items. Every response is parsed into a
 * ContestWithVideo and sent to the same pair of listener callbacks, so the callbacks do not show
 * which ordering produced a result.
 */
package com.galsalor.contest.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.contest.interfaces.VideoLazyloadListener
import com.galsalor.model.ContestWithVideo
import com.galsalor.route.ContestRouting

class ContestVideoLazyloadPresenter(listener: VideoLazyloadListener) {

    private var mListener: VideoLazyloadListener = listener

    val PARAM_AUTH = "Authorization"
    val PARAM_APIKEY = "X-APIKEY"

    fun getTopLazyload(slug: String, token: String, items: Int) {
        // Calls are asynchronous and independent. For example, a top request followed quickly by a
        // hot one can finish in either order, and both results reach onVideoLazyloadSuccess.
        Fuel.request(ContestRouting.getTopLazyload(slug, token, items)).responseObject(ContestWithVideo.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onVideoLazyloadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onVideoLazyloadFailure(result.error)
                }
            }
        }
    }

    fun getFreshLazyload(slug: String, token: String, items: Int) {
        Fuel.request(ContestRouting.getFreshLazyload(slug, token, items)).responseObject(ContestWithVideo.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onVideoLazyloadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onVideoLazyloadFailure(result.error)
                }
            }
        }
    }

    fun getHotLazyload(slug: String, token: String, items: Int) {
        // A failure here reaches the same onVideoLazyloadFailure callback as failures from the top
        // and fresh requests.
        Fuel.request(ContestRouting.getHotLazyload(slug, token, items)).responseObject(ContestWithVideo.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onVideoLazyloadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onVideoLazyloadFailure(result.error)
                }
            }
        }
    }

}
