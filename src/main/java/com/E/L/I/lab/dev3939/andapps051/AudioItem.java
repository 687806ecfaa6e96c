/*
 * A parcelable value for one track. Its identity is the uri alone, and the stream type decides
 * whether it is played from the app's assets or from its URI. Items travel between components as
 * parcels holding seven strings in a fixed order.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder or an
 * http(s) URL.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the order writeToParcel uses: uri, title, description, type name,
            // then artist, album, year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * @return an item with no uri, title or description, standing for "no track"
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    /**
     * @return true if both are null or both stand for the same track
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true; areSame(null, x) and areSame(x, null) are false.
        // Two items with equal uri are the same even when their titles differ.
        return (a == b) || ((a != null) && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        // Two null uris count as equal.
        return (other != null) && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /**
     * @return true if the track is played from its URL, which can then be shared
     */
    public boolean isStreamed() {
        return !isAsset();
    }

    public boolean isDownloadable() {
        return isHttpUrl(uri);
    }

    static boolean isHttpUrl(String uri) {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // type must be non-null, since name() is called on it, and createFromParcel relies on a
        // valid constant name for valueOf.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
