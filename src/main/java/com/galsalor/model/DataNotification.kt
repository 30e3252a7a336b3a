/*
 * A notification's optional picture URL and contest name, filled by Gson from picture_url and
 * contest_name and passable as a Parcelable.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class DataNotification(
    @SerializedName("picture_url")
    val pictureUrl: String?,
    @SerializedName("contest_name")
    val contestName: String?) : Parcelable {

    /**
     * Both strings may be null; readString returns null for a null value that was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString())

    /**
     * Picture URL first, then contest name, the same order the Parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pictureUrl)
        parcel.writeString(contestName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataNotification> {
        override fun createFromParcel(parcel: Parcel): DataNotification {
            return DataNotification(parcel)
        }

        override fun newArray(size: Int): Array<DataNotification?> {
            return arrayOfNulls(size)
        }
    }
}
