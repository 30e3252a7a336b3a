/*
 * Wraps the CASH object of a response as a Cash value; its Deserializer lets Fuel turn the body
 * text into this class through Gson.
 */
package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class RedeemReward(
    @SerializedName("CASH")
    val cash: Cash
) {
    class Deserializer : ResponseDeserializable<RedeemReward> {
        override fun deserialize(content: String): RedeemReward? = Gson().fromJson(content, RedeemReward::class.java)
    }
}
