/*
 * Configuration values parsed by Gson: three rates, the achievement coin rates and the list of
 * report reasons. SerializedName maps the JSON's snake_case keys onto these fields.
 * Configs.Deserializer lets Fuel's responseObject build the object from the response text.
 */
package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Configs(
        @SerializedName("baht_rate")
        val bahtRate: Int,
        @SerializedName("shakes_rate")
        val shakesRate: Int,
        @SerializedName("coin_rate")
        val coinRate: Int,
        @SerializedName("achievements_rate")
        val achievementsRate: AchievementsRate,
        val reasons: ArrayList<ReportReasons>
) {
    /** The coins each achievement gives; dailyAccess holds one value per day of the week. */
    data class AchievementsRate(
            @SerializedName("first_login")
            val firstLogin: Int,
            @SerializedName("first_upload")
            val firstUpload: Int,
            @SerializedName("daily_comment")
            val dailyComment: Int,
            @SerializedName("daily_share")
            val dailyShare: Int,
            @SerializedName("daily_access")
            val dailyAccess: ArrayList<Int>
    )

    class Deserializer : ResponseDeserializable<Configs> {
        /**
         * Gson sets fields by reflection and bypasses the Kotlin constructor, so a key missing
         * from the JSON leaves its field null or 0, whatever its declared type.
         */
        override fun deserialize(content: String): Configs? = Gson().fromJson(content, Configs::class.java)
    }
}
