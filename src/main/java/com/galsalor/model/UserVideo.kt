/*
 * Holds a summary number and a list of Video objects. Fuel responses become instances through Gson
 * in Deserializer, and Android rebuilds them from a Parcel through CREATOR. The Parcel constructor
 * must read fields in the same order that writeToParcel writes them.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UserVideo(val summary:Int,
                     val videos: ArrayList<Video>) : Parcelable {
    /**
     * Reads summary first and then the list, which is the order writeToParcel uses. readList fills
     * the new ArrayList and uses Video's class loader to rebuild each element.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        ArrayList<Video>().apply { parcel.readList(this, Video::class.java.classLoader) }) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(summary)
        parcel.writeList(videos)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<UserVideo> {
        /**
         * Builds a new Gson on each call and matches JSON keys to summary and videos by field
         * name.
         */
        override fun deserialize(content: String): UserVideo? = Gson().fromJson(content, UserVideo::class.java)
    }


    /**
     * Android finds this object through the CREATOR name when it turns a Parcel back into a
     * UserVideo.
     */
    companion object CREATOR : Parcelable.Creator<UserVideo> {
        override fun createFromParcel(parcel: Parcel): UserVideo {
            return UserVideo(parcel)
        }

        override fun newArray(size: Int): Array<UserVideo?> {
            return arrayOfNulls(size)
        }
    }
}
