/*
 * Loads one contest, chosen by slug and sent with token, and passes the parsed ContestWithVideo or
 * the request error to the listener.
 */
package com.galsalor.contest.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.contest.interfaces.ContestWithVideoListener
import com.galsalor.model.ContestWithVideo
import com.galsalor.route.ContestRouting

class ContestPresenter(listener: ContestWithVideoListener) {

    private var mListener: ContestWithVideoListener = listener

    fun getContest(slug: String, token: String) {
        // The request runs asynchronously, so this method returns before either callback fires.
        // The when covers both Result cases, so each completed request reaches one callback.
        Fuel.request(ContestRouting.getContest(slug, token)).responseObject(ContestWithVideo.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onContestLoadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onContestLoadFailure(result.error)
                }
            }
        }
    }

}
