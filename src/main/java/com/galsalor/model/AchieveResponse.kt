package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class AchieveResponse(
        val success: Boolean,
        val data: Data
) {
    /** dailyAccess: the days in a row the user has opened the app. */
    data class Data(
            @SerializedName("daily_access")
            val dailyAccess: Int
    )

    class Deserializer : ResponseDeserializable<AchieveResponse> {
        override fun deserialize(content: String): AchieveResponse? = Gson().fromJson(content, AchieveResponse::class.java)
    }
}
