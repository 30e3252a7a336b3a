package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ShakesResponse(
        @SerializedName("coins_balance")
        val coinsBalance: Int
) {
    class Deserializer : ResponseDeserializable<ShakesResponse> {
        override fun deserialize(content: String): ShakesResponse? = Gson().fromJson(content, ShakesResponse::class.java)
    }
}
