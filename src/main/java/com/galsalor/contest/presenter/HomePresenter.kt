/*
 * Fetches the home data through a route that takes no arguments, parses it into a Home and reports
 * the value or the error to the listener passed in.
 */
package com.galsalor.contest.presenter

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.galsalor.contest.listerner.HomeListener
import com.galsalor.model.Home
import com.galsalor.route.HomeRouting

class HomePresenter(listener:HomeListener) {

    private var mListener:HomeListener = listener

    fun getHome(){
        // The callback runs after the request completes, which can be after getHome has returned.
        Fuel.request(HomeRouting.GetHome()).responseObject(Home.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.onHomeLoadSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.onHomeLoadFailure(result.error)
                }
            }
        }
    }

}
