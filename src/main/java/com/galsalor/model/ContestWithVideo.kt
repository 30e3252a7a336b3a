package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ContestWithVideo(
        val contest: Contest,
        val top: ArrayList<Video>,
        val hot: ArrayList<Video>,
        val fresh: ArrayList<Video>
) {
    class Deserializer : ResponseDeserializable<ContestWithVideo> {
        override fun deserialize(content: String): ContestWithVideo? = Gson().fromJson(content, ContestWithVideo::class.java)
    }
}
