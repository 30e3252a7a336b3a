/*
 * Carries a login result made of a success flag, a token, a message and a user string. The nested
 * Gson deserializer builds it from a JSON response body. The Parcelable methods write it to an
 * Android Parcel and read it back in the same field order.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class LoginResponse(
        val success: Boolean,
        val token: Token,
        val message: String,
        val user: String

) : Parcelable {
    class Deserializer : ResponseDeserializable<LoginResponse> {
        override fun deserialize(content: String): LoginResponse? {
            return Gson().fromJson(content, LoginResponse::class.java)
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any nonzero byte turns
     * success back into true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readParcelable(Token::class.java.classLoader),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Stores success as a byte, 1 for true and 0 for false, which the constructor reads back
        // first.
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeParcelable(token, flags)
        parcel.writeString(message)
        parcel.writeString(user)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoginResponse> {
        override fun createFromParcel(parcel: Parcel): LoginResponse {
            return LoginResponse(parcel)
        }

        override fun newArray(size: Int): Array<LoginResponse?> {
            return arrayOfNulls(size)
        }
    }

}
