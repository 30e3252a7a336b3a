/*
 * Three counts, read from JSON by Gson or passed along as a Parcelable. The Parcel constructor
 * reads shakes, shares and comment back in the same order that writeToParcel writes them.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Counter(val shakes: Int, val shares: Int, val comment: Int) : Parcelable {

    /**
     * The order must match writeToParcel; swapping two reads would silently swap two counts.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt())

    /**
     * Three ints and nothing else, so a Counter always takes a fixed space in the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(shakes)
        parcel.writeInt(shares)
        parcel.writeInt(comment)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<Counter> {
        override fun deserialize(content: String): Counter? = Gson().fromJson(content, Counter::class.java)
    }

    companion object CREATOR : Parcelable.Creator<Counter> {
        override fun createFromParcel(parcel: Parcel): Counter {
            return Counter(parcel)
        }

        override fun newArray(size: Int): Array<Counter?> {
            return arrayOfNulls(size)
        }
    }
}
