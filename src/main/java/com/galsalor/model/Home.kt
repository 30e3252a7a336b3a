/*
 * Holds a featured item, a list of contests and a list of hashtags, all built from a JSON response
 * body by the nested Gson deserializer.
 */
package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Home(
        val feature: FeatureDiscover,
        val contests: ArrayList<Contest>,
        val hashtags: ArrayList<Hashtags>
) {
    class Deserializer : ResponseDeserializable<Home> {
        override fun deserialize(content: String): Home? {
            return Gson().fromJson(content, Home::class.java)
        }
    }
}
