/*
 * A reward with an optional type and two int amounts, sent as a Parcelable inside Contest's
 * rewards list. The write and read orders match.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable

data class Rewards(val type: String?, val shakes: Int, val values: Int) : Parcelable {

    /**
     * Reads type, then shakes, then values, the order writeToParcel uses; the type may come back
     * null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeInt(shakes)
        parcel.writeInt(values)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Rewards> {
        override fun createFromParcel(parcel: Parcel): Rewards {
            return Rewards(parcel)
        }

        override fun newArray(size: Int): Array<Rewards?> {
            return arrayOfNulls(size)
        }
    }
}
