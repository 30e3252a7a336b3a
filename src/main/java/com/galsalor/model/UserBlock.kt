package com.galsalor.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserBlock(
        val users: ArrayList<User>
) {
    class Deserializer : ResponseDeserializable<UserBlock> {
        override fun deserialize(content: String): UserBlock? = Gson().fromJson(content, UserBlock::class.java)
    }
}
