/*
 * One hashtag together with its list of cover videos, built from the response text by the
 * Deserializer.
 */
package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class HashtagWithVideo(
        val hashtags: Hashtags,
        val covers: ArrayList<Video>
) {
    class Deserializer : ResponseDeserializable<HashtagWithVideo> {
        override fun deserialize(content: String): HashtagWithVideo? = Gson().fromJson(content, HashtagWithVideo::class.java)
    }
}
