/*
 * Fetches the redeem reward data with one Fuel request built from RewardRouting and parses the
 * body with RedeemReward.Deserializer. The listener given at construction then gets either the
 * parsed reward or the FuelError.
 */
package com.galsalor.user.redeem

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.galsalor.model.RedeemReward
import com.galsalor.route.RewardRouting

class RedeemRewardPresenter(private val mListener: GetRewardListener) {

    fun getRedeemReward() {
        Fuel.request(RewardRouting.getRedeemReward()).responseObject(RedeemReward.Deserializer()) { _, _, result ->
            when (result) {
                is Result.Success -> {
                    mListener.getRewardSuccess(result.value)
                }
                is Result.Failure -> {
                    mListener.getRewardFailure(result.error)
                }
            }
        }
    }

    /**
     * Each request calls exactly one of these two methods.
     */
    interface GetRewardListener {
        fun getRewardSuccess(reward: RedeemReward)
        fun getRewardFailure(error: FuelError)
    }
}
