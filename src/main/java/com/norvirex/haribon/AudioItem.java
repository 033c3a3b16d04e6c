/*
 * Holds one track's URI, kind and text fields as immutable values set once in the constructor. The
 * type decides how the player opens the item and whether the cache may fetch it, through isAsset,
 * isDownloadable and shouldShowUri. writeToParcel and CREATOR must keep the same field order.
 * areEqual gives the field-by-field comparison, since equals is not overridden.
 */
package com.norvirex.haribon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Intents and saved instance state carry it as a Parcelable.
 */
public final class AudioItem implements Parcelable {
    private final String uri;
    /**
     * Must not be null when the item is parceled, because writeToParcel calls type.name().
     */
    private final TrackType type;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(String uri, TrackType type, String title, String description, String artist, String album, String year) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getUri() {
        return uri;
    }

    public TrackType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * A file in the APK's assets, named relative to the playlist folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file that the cache can download; live streams are not.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Remote items show their URI after the title.
     */
    public boolean shouldShowUri() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Two nulls are equal; otherwise every field must match.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Here a == b is true only when both are null.
            return a == b;
        }
        // TextUtils.equals treats two null strings as equal, so a null year matches a null year
        // but not an empty one.
        return TextUtils.equals(a.uri, b.uri) && a.type == b.type && TextUtils.equals(a.title, b.title)
            && TextUtils.equals(a.description, b.description) && TextUtils.equals(a.artist, b.artist)
            && TextUtils.equals(a.album, b.album) && TextUtils.equals(a.year, b.year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type is written as its name, and an unknown name on reading makes valueOf throw.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: uri,
            // type, title, description, artist, album, year.
            return new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
