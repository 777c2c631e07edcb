/*
 * Describes one track and carries it between components as a Parcelable; the Parcel constructor
 * reads the seven fields in the order writeToParcel writes them. There are two notions of
 * sameness. equals and hashCode compare every field exactly, while isSameItem compares only the
 * type and a normalised URI, ignoring case. Builder collects fields and copies them into a new
 * item on build.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: where it is (uri, read according to type) and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET is a file under the playlist's asset folder, URL a remote file, STREAM a live stream.
     */
    public enum Type {
        ASSET, URL, STREAM;

        /**
         * A live stream has no end and cannot be downloaded.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type   type;

    AudioItem() {
    }

    /**
     * Must read in writeToParcel's order; adding a field means changing both.
     */
    AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type round-trips as null; an unknown name makes valueOf throw
        // IllegalArgumentException.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    /**
     * A file that plays from the app's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache.
     */
    public boolean isCacheable() {
        // Assets are already local and streams have no end, so only URL items are cacheable.
        return type == Type.URL;
    }

    /**
     * An http or https address means something to whoever receives it.
     */
    public boolean isUriShareable() {
        if (uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * An item with no fields set; it matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Two items are the same track when they have the same type and their URIs match once
     * normalized, ignoring case. Null matches nothing.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        // Two items with null URIs differ unless they are the same object, so empty items only
        // match themselves.
        if (a.type != b.type || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The URI trimmed, with percent escapes decoded and any fragment dropped, so that two
     * spellings of one address compare equal. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        int fragment = normalized.indexOf('#');
        if (fragment >= 0) {
            normalized = normalized.substring(0, fragment);
        }
        // Decoding comes after cutting, so an encoded %23 is not taken for a fragment.
        return Uri.decode(normalized);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return eq(uri, other.uri) && eq(title, other.title) && eq(description, other.description)
                && eq(artist, other.artist) && eq(album, other.album) && eq(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + uri + " \"" + title + "\"}";
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is written by name, so reordering the constants does not change what a parcel
        // reads back.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields, then makes the item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type   type;

        public AudioItem build() {
            // build makes a new item each time, so a builder can be reused without later changes
            // reaching items already built.
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
