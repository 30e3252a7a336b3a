/*
 * Describes a redeemable item with a picture URL and two integer amounts, and is Parcelable so it
 * can be passed between Android components. Only the picture key needs a SerializedName mapping.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RedeemItems(
        @SerializedName("picture_url")
        val pictureUrl: String,
        val values: Int,
        val shakes: Int): Parcelable{

    /**
     * Reads the string and then the two ints, mirroring writeToParcel; changing the order on
     * either side would silently swap values and shakes.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pictureUrl)
        parcel.writeInt(values)
        parcel.writeInt(shakes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RedeemItems> {
        override fun createFromParcel(parcel: Parcel): RedeemItems {
            return RedeemItems(parcel)
        }

        override fun newArray(size: Int): Array<RedeemItems?> {
            return arrayOfNulls(size)
        }
    }
}
