/*
 * Pairs an integer index with a message. It can be read from a JSON response through the nested
 * Deserializer and passed between Android components as a Parcelable. Its field names match the
 * JSON keys directly because no SerializedName is used.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ReportReasons(
    val index : Int,
    val message : String): Parcelable{

    /**
     * Reads the int before the string, the same order writeToParcel uses; a null message throws
     * through !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(index)
        dest.writeString(message)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ReportReasons> {
        override fun createFromParcel(parcel: Parcel): ReportReasons {
            return ReportReasons(parcel)
        }

        override fun newArray(size: Int): Array<ReportReasons?> {
            return arrayOfNulls(size)
        }
    }

    class Deserializer : ResponseDeserializable<ReportReasons> {
        /**
         * Expects the body to hold a single JSON object, not an array of reasons.
         */
        override fun deserialize(content: String): ReportReasons? = Gson().fromJson(content, ReportReasons::class.java)
    }
}
