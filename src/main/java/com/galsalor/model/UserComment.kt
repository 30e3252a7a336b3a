package com.galsalor.model

import com.google.gson.annotations.SerializedName

data class UserComment(
        val name: String,
        @SerializedName("picture_url")
        val pictureUrl: String,
        val id: String
)
