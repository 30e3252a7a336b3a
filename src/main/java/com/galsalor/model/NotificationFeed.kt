/*
 * Holds one notification record decoded from a JSON response and lets it travel between Android
 * components as a Parcelable. The nested Deserializer lets Fuel turn a response body into this
 * class through Gson, with SerializedName mapping the underscore-prefixed and snake_case keys. The
 * Parcel constructor and writeToParcel must keep the same field order so that a parcelled copy
 * comes back intact.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class NotificationFeed(
    @SerializedName("_id")
    val id : String,
    @SerializedName("last_updated")
    val lastUpdated : String,
    @SerializedName("date_created")
    val dateCreated : String,
    val type : String,
    @SerializedName("uniq_id")
    val uniqId : String,
    val data :  DataNotification,
    @SerializedName("receive_id")
    val receiveId : ArrayList<String>): Parcelable{

    /**
     * Rebuilds the object by reading fields in exactly the order writeToParcel writes them. Each
     * !! throws if a value comes back null, and receiveId is filled in place by readList into a
     * fresh list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable<DataNotification>(DataNotification::class.java.classLoader)!!,
        ArrayList<String>().apply { parcel.readList(this, String::class.java.classLoader) }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(lastUpdated)
        parcel.writeString(dateCreated)
        parcel.writeString(type)
        parcel.writeString(uniqId)
        parcel.writeParcelable(data, flags)
        parcel.writeList(receiveId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this CREATOR by name to rebuild instances; newArray only allocates empty
     * slots.
     */
    companion object CREATOR : Parcelable.Creator<NotificationFeed> {
        override fun createFromParcel(parcel: Parcel): NotificationFeed {
            return NotificationFeed(parcel)
        }

        override fun newArray(size: Int): Array<NotificationFeed?> {
            return arrayOfNulls(size)
        }
    }

    class Deserializer : ResponseDeserializable<NotificationFeed> {
        /**
         * Fuel passes the response body text here, and a new Gson instance maps it onto this class
         * on each call.
         */
        override fun deserialize(content: String): NotificationFeed? = Gson().fromJson(content, NotificationFeed::class.java)
    }
}
