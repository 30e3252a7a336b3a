/*
 * Holds one verification record: the bank, account number, two picture URLs, ID number, contact
 * details, a status, earlier records in histories, and messages. JSON from Fuel responses maps
 * onto it through Gson, with SerializedName linking the snake_case keys to these fields. Parcel
 * transfer writes and reads the same fixed field order, and nested histories go through the same
 * path recursively.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class VerifyData(val bank: BankListItem,
                      @SerializedName("bank_account_number")
                      val bankAccountNumber:String,
                      @SerializedName("book_bank_picture_url")
                      val bookbankPictureUrl:String,
                      @SerializedName("identification_number")
                      val identificationNumber:String,
                      @SerializedName("national_id_card_picture_url")
                      val nationalIdCardPictureUrl:String,
                      val name:String,
                      val cellphone:String,
                      val email:String,
                      val status:String,
                      val histories:ArrayList<VerifyData>,
                      val message:ArrayList<String> ) : Parcelable {
    /**
     * Reads the bank, then eight strings, then histories and message, which is the exact order
     * writeToParcel uses. Swapping any two reads shifts every later field. Each !! throws
     * NullPointerException if a null was written in that slot.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(BankListItem::class.java!!.getClassLoader())!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        ArrayList<VerifyData>().apply { parcel.readList(this,VerifyData::class.java!!.getClassLoader()) },
        ArrayList<String>().apply{ parcel.readList(this,VerifyData::class.java!!.getClassLoader()) }
        ) {
    }

    /**
     * The order of writes here is the contract that the Parcel constructor follows; a change to
     * either side must be made to the other too.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bank, flags)
        parcel.writeString(bankAccountNumber)
        parcel.writeString(bookbankPictureUrl)
        parcel.writeString(identificationNumber)
        parcel.writeString(nationalIdCardPictureUrl)
        parcel.writeString(name)
        parcel.writeString(cellphone)
        parcel.writeString(email)
        parcel.writeString(status)

        // The two lists go last because the constructor reads them after all the strings.
        parcel.writeList(histories)
        parcel.writeList(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Deserializer : ResponseDeserializable<VerifyData> {
        /**
         * The SerializedName keys fill the four snake_case fields, and the other fields match by
         * name.
         */
        override fun deserialize(content: String): VerifyData? = Gson().fromJson(content, VerifyData::class.java)
    }


    /**
     * Used by Android to rebuild VerifyData from a Parcel, including each entry nested in
     * histories.
     */
    companion object CREATOR : Parcelable.Creator<VerifyData> {
        override fun createFromParcel(parcel: Parcel): VerifyData {
            return VerifyData(parcel)
        }

        override fun newArray(size: Int): Array<VerifyData?> {
            return arrayOfNulls(size)
        }
    }
}
