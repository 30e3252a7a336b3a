package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable

/*
 * A bank as the verification data names it ({"name", "code"}); icon is the bank's drawable, set
 * only by the app's own bank list.
 */
data class BankListItem(val name: String, val code: String, val icon: Int) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeInt(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BankListItem> {
        override fun createFromParcel(parcel: Parcel): BankListItem {
            return BankListItem(parcel)
        }

        override fun newArray(size: Int): Array<BankListItem?> {
            return arrayOfNulls(size)
        }
    }
}
