/*
 * Wraps the single is_duplicate string from a JSON response, parsed by the nested Gson
 * deserializer, and makes it Parcelable so it can be written to and rebuilt from an Android
 * Parcel.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class IsDuplicateResponse(
        @SerializedName("is_duplicate") val isDuplicate: String
) : Parcelable {


    class Deserializer : ResponseDeserializable<IsDuplicateResponse> {
        override fun deserialize(content: String): IsDuplicateResponse? {
            return Gson().fromJson(content, IsDuplicateResponse::class.java)
        }
    }

    /**
     * Rebuilds the object from the one string that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(isDuplicate)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR when it unparcels the object or builds
     * arrays of it.
     */
    companion object CREATOR : Parcelable.Creator<IsDuplicateResponse> {
        override fun createFromParcel(parcel: Parcel): IsDuplicateResponse {
            return IsDuplicateResponse(parcel)
        }

        override fun newArray(size: Int): Array<IsDuplicateResponse?> {
            return arrayOfNulls(size)
        }
    }
}
