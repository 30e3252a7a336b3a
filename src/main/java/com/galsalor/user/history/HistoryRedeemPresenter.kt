/*
 * Loads redeem history for the pending and done tabs. Each method sends a Fuel request to its
 * route, takes the JSON body as raw text, and lets Gson turn it into an ArrayList<History>. Both
 * methods report to the same listener interface, so the callback itself does not say which list
 * arrived; the caller knows from which method it invoked.
 */
package com.galsalor.user.history

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galsalor.model.History
import com.galsalor.route.RedeemRouting

class HistoryRedeemPresenter(val mListener: HistoryRedeemListener) {

    fun getHistoryRedeemPending(token: String) {
        Fuel.request(RedeemRouting.getRedeemPending(token))
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // The anonymous TypeToken subclass keeps the generic element type. A
                            // plain class literal loses it to erasure, and Gson could not then
                            // build History items.
                            val listType = object : TypeToken<ArrayList<History>>() {}.type

                            mListener
                                    .onGetHistorySuccess(Gson()
                                            .fromJson(result.value.content, listType)
                                    )
                        }
                        is Result.Failure -> {
                            // Fuel's request error is passed to the listener unchanged.
                            mListener
                                    .onGetHistoryFailure(result.error)
                        }
                    }
                }
    }

    /**
     * Same flow as getHistoryRedeemPending, but against the done route.
     */
    fun getHistoryRedeemDone(token: String) {
        Fuel.request(RedeemRouting.getRedeemDone(token))
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val listType = object : TypeToken<ArrayList<History>>() {}.type

                            mListener
                                    .onGetHistorySuccess(Gson()
                                            .fromJson(result.value.content, listType)
                                    )
                        }
                        is Result.Failure -> {
                            mListener
                                    .onGetHistoryFailure(result.error)
                        }
                    }
                }
    }

    /**
     * Implemented by the tab fragments. Success delivers the parsed list, and failure delivers the
     * request error.
     */
    interface HistoryRedeemListener {
        fun onGetHistorySuccess(data: ArrayList<History>)
        fun onGetHistoryFailure(error: FuelError)
    }
}
