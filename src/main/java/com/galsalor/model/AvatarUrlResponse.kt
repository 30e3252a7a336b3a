/*
 * Response body holding a single url field, built by Gson from the response text through the
 * nested Deserializer.
 */
package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class AvatarUrlResponse(
        val url: String
) {
    class Deserializer : ResponseDeserializable<AvatarUrlResponse> {
        override fun deserialize(content: String): AvatarUrlResponse? = Gson().fromJson(content, AvatarUrlResponse::class.java)
    }
}
