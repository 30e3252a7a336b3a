package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UserProfile(val id: String, val name: String,
                       @SerializedName("picture_url") val pictureUrl: String,
                       val description: String,
                       val coins: Int, val followers: Int,
                       @SerializedName("url_link") val urlLink: String?,
                       @SerializedName("date_created") val dateCreated: String?,
                       @SerializedName("total_shakes") val totalShakes: Int,
                       @SerializedName("current_shakes") val currentShakes: Int,
                       @SerializedName("is_followed") val isFollowed: Boolean,
                       val status: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(pictureUrl)
        parcel.writeString(description)
        parcel.writeInt(coins)
        parcel.writeInt(followers)
        parcel.writeString(urlLink)
        parcel.writeString(dateCreated)
        parcel.writeInt(totalShakes)
        parcel.writeInt(currentShakes)
        parcel.writeByte(if (isFollowed) 1 else 0)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<UserProfile> {
        override fun deserialize(content: String): UserProfile? = Gson().fromJson(content, UserProfile::class.java)
    }

    companion object CREATOR : Parcelable.Creator<UserProfile> {
        override fun createFromParcel(parcel: Parcel): UserProfile {
            return UserProfile(parcel)
        }

        override fun newArray(size: Int): Array<UserProfile?> {
            return arrayOfNulls(size)
        }
    }
}
