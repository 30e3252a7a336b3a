/*
 * The four string fields have getters but no setters. They are filled either from a Parcel or by
 * Gson through reflection when hashtags are part of parsed JSON. The Parcel constructor and
 * writeToParcel use the same field order.
 */
package com.galsalor.model;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A Java bean, because callers read it both as properties (hashtag.slug) and through getters
 * (hashtag.getHashtag()). hashtag is the text with its leading '#'.
 */
public class Hashtags implements Parcelable {

    private String id;
    private String hashtag;
    private String slug;
    private String description;

    /**
     * This is the only constructor, and it is protected, so other code gets instances only through
     * CREATOR or by reflection, as Gson does.
     */
    protected Hashtags(Parcel in) {
        id = in.readString();
        hashtag = in.readString();
        slug = in.readString();
        description = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getSlug() {
        return slug;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, hashtag, slug, description: the same order the Parcel constructor reads them back.
        dest.writeString(id);
        dest.writeString(hashtag);
        dest.writeString(slug);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild Hashtags from a Parcel.
     */
    public static final Creator<Hashtags> CREATOR = new Creator<Hashtags>() {
        @Override
        public Hashtags createFromParcel(Parcel in) {
            return new Hashtags(in);
        }

        @Override
        public Hashtags[] newArray(int size) {
            return new Hashtags[size];
        }
    };
}
