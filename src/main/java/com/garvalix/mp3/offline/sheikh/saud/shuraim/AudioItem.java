/*
 * A playlist track that can be passed as a Parcelable. Two items are equal when uri, title and
 * source all agree; EMPTY never equals anything. Only WEB_FILE items can be cached. The parcel
 * stores every field as a string in a fixed order, which createFromParcel must read back in the
 * same order.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset (uri relative to the playlist's folder), a web file or a
 * live stream (uri is the URL). The uri is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, WEB_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All of its fields are null apart from source, which is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioItem.Source source;

    public AudioItem(String uri, String title, String description, AudioItem.Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared placeholder for "no track"; it matches no item, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same item; a null never matches an item.
            return a == b;
        }
        return a.matches(b);
    }

    public boolean matches(AudioItem other) {
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal. Description, album, artist and year do not
        // take part, so two items that differ only there still match.
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && source == other.source;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.WEB_FILE;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Album, artist and year are written even though the constructor does not set them, so
        // they survive the trip.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // Source is passed as null and filled in at the end, once its string is read.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // A null source round-trips as null; an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
