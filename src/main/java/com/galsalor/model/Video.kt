/*
 * Holds one video record with its contest, user, counter, reward and hashtags, and moves it in two
 * ways. Fuel responses become a Video through Gson, and the annotated properties take their values
 * from JSON keys with different names. Between Android components the record travels as a Parcel.
 * writeToParcel writes the fields in one fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.galsalor.model

import android.os.Parcel
import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Video (val contest: Contest?, val user: User, val counter: Counter,
                  @SerializedName("full_video") val path: String,
                  @SerializedName("teaser_path") val teaserPath: String,
                  @SerializedName("cover_image") val coverImage:String,
                  @SerializedName("teaser_path_smil") val teaserSmil:String,
                  @SerializedName("full_video_smil") val pathSmil:String,
                  val status: String, val reward: Rewards?, val slug: String, val hashtags: ArrayList<Hashtags>?, val caption:String?) : Parcelable {
    /**
     * Android looks up this companion by the name CREATOR to rebuild Video objects and typed
     * arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Video> {
        override fun createFromParcel(parcel: Parcel): Video {
            return Video(parcel)
        }

        override fun newArray(size: Int): Array<Video?> {
            return arrayOfNulls(size)
        }
    }

    class Deserializer : ResponseDeserializable<Video> {
        /**
         * Each call builds a new Gson instance. JSON keys without a SerializedName annotation map
         * to properties of the same name.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Video::class.java)
    }


    /**
     * Each read must match the write at the same position in writeToParcel. Adding, removing or
     * reordering a field in one place but not the other shifts every later value. Hashtags are
     * read into a fresh list, so they always come back as a non-null list.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(Contest::class.java.classLoader),
            parcel.readParcelable(User::class.java.classLoader),
            parcel.readParcelable(Counter::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(Rewards::class.java.classLoader),
            parcel.readString(),
            arrayListOf<Hashtags>().apply { parcel.readList(this, Hashtags::class.java.classLoader) },
            parcel.readString()) {
    }

    /**
     * Returns zero, reporting no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(contest, flags)
        parcel.writeParcelable(user, flags)
        parcel.writeParcelable(counter, flags)
        parcel.writeString(path)
        parcel.writeString(teaserPath)
        parcel.writeString(coverImage)
        parcel.writeString(teaserSmil)
        parcel.writeString(pathSmil)
        parcel.writeString(status)
        parcel.writeParcelable(reward, flags)
        parcel.writeString(slug)
        parcel.writeList(hashtags)
        parcel.writeString(caption)
    }

}
