/*
 * One comment as Gson reads it from JSON; amountReply is a var, so its reply count can be updated
 * in place.
 */
package com.galsalor.model

import com.google.gson.annotations.SerializedName

data class Comment(
        val id: String,
        val slug: String,
        val user: UserComment,
        val comment: String,
        @SerializedName("date_created")
        val dateCreated: String,
        val video: String,
        @SerializedName("amount_reply")
        var amountReply: Int
)
