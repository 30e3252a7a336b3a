/*
 * Fetches more entries for the ongoing or previous contest lists and reports each outcome to the
 * listener given at construction. Each method builds a HomeRouting route from items, parses the
 * body into a Home and calls the success or failure callback.
 */
package com.galsalor.contest.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.contest.listerner.ContestLazyloadListener
import com.galsalor.model.Home
import com.galsalor.route.HomeRouting

class ContestLazyloadPresenter(listener: ContestLazyloadListener) {

    private var mListener: ContestLazyloadListener = listener

    fun getOngoingLazyload(items: Int) {
        Fuel.request(HomeRouting.GetOngoingLazyload(items)).responseObject(Home.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onContestLazyloadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onContestLazyloadFailure(result.error)
                }
            }
        }
    }

    /**
     * Uses the same two callbacks as getOngoingLazyload, so a result does not show which list it
     * came from.
     */
    fun getPreviousLazyload(items: Int) {
        Fuel.request(HomeRouting.GetPreviousLazyload(items)).responseObject(Home.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onContestLazyloadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onContestLazyloadFailure(result.error)
                }
            }
        }
    }

}
