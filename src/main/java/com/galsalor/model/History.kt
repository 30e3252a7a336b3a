/*
 * A transfer record from JSON: its status, dates, message, slug and the rewards it holds.
 */
package com.galsalor.model

import com.google.gson.annotations.SerializedName

data class History(
        val status: String,
        @SerializedName("transfer_date")
        val transferDate: String,
        val message: String,
        val slug: String,
        @SerializedName("date_created")
        val dateCreated: String,
        val rewards: ArrayList<Rewards>
)
