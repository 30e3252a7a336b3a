/*
 * A contest that is both read from JSON by Gson and passed between components as a Parcelable. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them, one
 * value per field; a field added to only one side shifts every value after it.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Contest(val slug: String, val title: String,
                   @SerializedName("is_end") val isEnd: Boolean,
                   @SerializedName("cover_image") val coverImage: String?,
                   @SerializedName("expire_date") val expireDate: String?,
                   @SerializedName("release_date") val releaseDate: String?,
                   val count: String, val description: String?, val rewards: ArrayList<Rewards>?) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Contest> {
        override fun createFromParcel(parcel: Parcel): Contest {
            return Contest(parcel)
        }

        override fun newArray(size: Int): Array<Contest?> {
            return arrayOfNulls(size)
        }
    }

    class Deserializer : ResponseDeserializable<Contest> {
        /**
         * The result keeps Gson's platform type, so the compiler does not null-check it.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Contest::class.java)
    }

    /**
     * For example, the byte 1 reads back as isEnd = true, and any nonzero byte counts as true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            arrayListOf<Rewards>().apply { parcel.readList(this, Rewards::class.java.classLoader) })

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(slug)
        parcel.writeString(title)
        // Parcel has no boolean writer here, so isEnd travels as the byte 1 or 0.
        parcel.writeByte(if (isEnd) 1 else 0)
        parcel.writeString(coverImage)
        parcel.writeString(expireDate)
        parcel.writeString(releaseDate)
        parcel.writeString(count)
        parcel.writeString(description)
        // writeList stores each Rewards element, which the reading side rebuilds with the Rewards
        // class loader.
        parcel.writeList(rewards)
    }
}
