/*
 * Holds a list of AudioItems with its metadata, modes and current track, and moves through the
 * tracks in sequential or shuffled order under repeat rules. Builder gathers fields, and copyTo
 * turns them into a Playlist, always deriving id from ownerClassName and setting a fresh
 * shuffleOrder. PlaylistExpander fills a Builder from parallel arrays. PlaylistFile turns a
 * Playlist into JSON and back, and the Playlist(PlaylistFile, Context) constructor passes the read
 * copy through a Builder again. PlaylistFile and PlaylistExpander poll a volatile state so the
 * main thread can stop a worker mid-run.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The recitations one activity lists, with the current track and the order in which shuffle
 * and repeat move through them. Saved as JSON by PlaylistFile; built from the resource arrays
 * by PlaylistExpander.
 */
public class Playlist {

    /** Format of what PlaylistFile writes; kept in each playlist built here. */
    static final int VERSION = 1;

    /**
     * read and write both use it explicitly, so the file's bytes do not depend on the platform's
     * default charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Shared by every shuffle; made by initialize. */
    private static Random random;

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the list moves on: MANUAL for the user's next, TRACK_ENDED when a track played to its
     * end (the only time ONE_TRACK repeats).
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Equal to ownerClassName: the PLAYLIST_ID extras carry the owner's class name. */
    public String id;
    public String ownerClassName;
    public String name;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    /** The asset folder that ASSET items' URIs are relative to. */
    public String folder;
    /**
     * These are also the fallbacks copyTo and fromJson use when a mode is null or absent.
     */
    public UpdateMode  updateMode  = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode  repeatMode  = RepeatMode.OFF;
    /**
     * Milliseconds since the epoch; copyTo uses the current time when the builder's timestamp is
     * 0.
     */
    public long createdAt;
    public int version = VERSION;
    /**
     * May be null; size then reports 0, so every index check fails and next and previous return
     * false.
     */
    public List<AudioItem> items;
    /** A permutation of the item indexes, followed while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Kept at -1 or a valid index by setCurrentIndex and the constructor; getCurrentIndex still
     * rechecks it because the public items list can change underneath it.
     */
    private int currentIndex = -1;

    /**
     * Used by Builder.build, fromJson and the file constructor, which then fill the fields
     * directly.
     */
    Playlist() {
    }

    /**
     * The playlist that file read, with the context's defaults where the file holds none.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A PlaylistFile that never finished a read has no playlist, which gives an empty Playlist
        // with the Builder's defaults.
        Playlist source = file.playlist != null ? file.playlist : new Playlist();
        Builder builder = new Builder(context);
        // A saved file may carry only id; it then stands in for ownerClassName, and copyTo sets id
        // back from it.
        builder.ownerClassName = source.ownerClassName != null ? source.ownerClassName : source.id;
        builder.name = source.name;
        // A null saved title keeps the Builder's default, the app label.
        if (source.title != null) {
            builder.title = source.title;
        }
        builder.artist = source.artist;
        builder.album = source.album;
        builder.genre = source.genre;
        builder.artwork = source.artwork;
        builder.folder = source.folder;
        builder.updateMode = source.updateMode;
        builder.shuffleMode = source.shuffleMode;
        builder.repeatMode = source.repeatMode;
        builder.items = source.items;
        builder.timestamp = source.createdAt;
        builder.state = Builder.State.LOADED;
        // copyTo resets version to VERSION and draws or resets shuffleOrder, so the saved version,
        // order and index can be restored only after it.
        builder.copyTo(this);
        version = source.version;
        // A saved order is kept only if it is still a permutation of 0..size-1; otherwise the
        // order copyTo made stays.
        if (source.shuffleOrder != null && isPermutation(source.shuffleOrder, size())) {
            shuffleOrder = new ArrayList<>(source.shuffleOrder);
        }
        // An out-of-range saved index, such as 5 for a 3-item list, leaves no current track (-1).
        if (isValidIndex(source.currentIndex)) {
            currentIndex = source.currentIndex;
        }
    }

    /**
     * Makes the shared random source that shuffle draws from, once.
     */
    public static synchronized void initialize() {
        // Seeded once from nanoTime; later calls keep the same generator, so successive shuffles
        // continue one random sequence.
        if (random == null) {
            random = new Random(System.nanoTime());
        }
    }

    /**
     * Whether this app keeps its list through the playlist manager (bool playlist_expandable).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is rejected first; otherwise, with no current track, getCurrentIndex's -1 would match
        // it.
        return index != -1 && getCurrentIndex() == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; at the last
     * track ALL_TRACKS wraps to the first, otherwise there is no next: false, index kept.
     * With no current track the first in play order becomes current.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Fetched before the current index so that, while shuffling, an order that no longer
        // covers the items is replaced first.
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        if (current == -1) {
            // order.get(0), not 0: while shuffling, the first track played is the shuffle's first
            // entry.
            currentIndex = order.get(0);
            return true;
        }
        // ONE_TRACK repeats only at a track's natural end; a MANUAL next still advances and, at
        // the last position, falls through to the rule for OFF and returns false.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        }
        // indexOf always finds current because the order is a permutation of all valid indexes.
        // Example: with order [2,0,1] and current 0, position is 2, so track 1 plays next; with
        // current 1, position is 3, which is past the end.
        int position = order.indexOf(current) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the first track ALL_TRACKS wraps to the
     * last, otherwise false with the index kept. With no current track the first in play order
     * becomes current.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = order.get(0);
            return true;
        }
        // With order [2,0,1] and current 2, position is -1: ALL_TRACKS wraps to position 2 (track
        // 1), and the other modes return false.
        int position = order.indexOf(current) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Draws a new random shuffleOrder over all items.
     */
    public void shuffle() {
        initialize();
        // Starting from 0..n-1 keeps the result a permutation; an empty list shuffles to an empty
        // order.
        List<Integer> order = identityOrder(size());
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Same playlist means same id, whatever the items.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist; items, names and modes are not compared.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * shuffleOrder while shuffling (a new one when it does not cover the items), else 0..n-1.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A fresh list on each call; outside SHUFFLE the stored shuffleOrder is neither used
            // nor changed.
            return identityOrder(size());
        }
        // Covers items added or removed after the order was drawn. For example, an order of 3
        // entries with 4 items is replaced by a new random order, which also changes where next
        // and previous go.
        if (shuffleOrder == null || !isPermutation(shuffleOrder, size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static List<Integer> identityOrder(int count) {
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Rejects a wrong length and any null, out-of-range or repeated entry. For example, [0,2,2]
     * for 3 fails at the second 2, and [0,1] for 3 fails on length.
     */
    private static boolean isPermutation(List<Integer> order, int count) {
        if (order.size() != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (Integer i : order) {
            if (i == null || i < 0 || i >= count || seen[i]) {
                return false;
            }
            seen[i] = true;
        }
        return true;
    }

    /**
     * Collects a playlist's fields; build makes it, with id taken from ownerClassName.
     */
    public static class Builder {

        /**
         * Set to LOADED by the Playlist(PlaylistFile, Context) constructor and by expand, and to
         * CANCELLED when expand stops early.
         */
        public enum State { LOADING, LOADED, CANCELLED }

        public String folder;
        public String ownerClassName;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public State state = State.LOADING;
        public List<AudioItem> items;
        /** When the items were gathered; 0 means now. */
        public long timestamp;
        public UpdateMode  updateMode  = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode  repeatMode  = RepeatMode.OFF;

        /**
         * The title defaults to the app's label.
         */
        public Builder(Context context) {
            // The label comes from the package manager; with a null context the title stays null.
            if (context != null) {
                ApplicationInfo info = context.getApplicationInfo();
                CharSequence label = info != null ? info.loadLabel(context.getPackageManager()) : null;
                title = label != null ? label.toString() : null;
            }
        }

        /**
         * Has no context, so the title starts null; PlaylistExpander sets it itself.
         */
        Builder() {
        }

        /**
         * Each call gives a separate Playlist with its own items list and, under SHUFFLE, its own
         * random order.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            copyTo(playlist);
            return playlist;
        }

        private void copyTo(Playlist playlist) {
            // id always equals ownerClassName, so isSamePlaylist in effect compares owners.
            playlist.id = ownerClassName;
            playlist.ownerClassName = ownerClassName;
            playlist.name = name;
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.updateMode = updateMode != null ? updateMode : UpdateMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.createdAt = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.version = VERSION;
            // Null items stay null, as the activity's fixed path expects for mismatched arrays.
            playlist.items = items != null ? new ArrayList<>(items) : null;
            // A playlist made here never keeps an order from elsewhere: SHUFFLE draws a new one,
            // and the other modes get 0..n-1.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.shuffleOrder = identityOrder(playlist.size());
            }
        }
    }

    /**
     * A playlist saved as JSON in app-private storage. read fills it from a file; write saves
     * the playlist it was made with and records the save time in timestamp.
     */
    public static class PlaylistFile {

        /**
         * read moves the state from LOADING to LOADED or FAILED, and a file made for writing
         * starts at LOADED.
         */
        public enum FileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /** Set from the main thread by CANCEL and onDestroy while the worker reads. */
        public volatile FileState state;
        /** When the playlist was saved, from the file once read. */
        public long timestamp;

        /**
         * Null until a read succeeds, unless it was given to the writing constructor; the
         * Playlist(PlaylistFile, Context) constructor reads it directly.
         */
        private Playlist playlist;

        /**
         * A file about to be read.
         */
        public PlaylistFile() {
            state = FileState.LOADING;
        }

        /**
         * A file about to be written from playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            state = FileState.LOADED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named file from app-private storage. A missing file throws
         * FileNotFoundException; one that is not a playlist leaves FAILED and throws IOException.
         * A cancel while reading leaves CANCELLED and no playlist.
         */
        public void read(Context context, String name) throws IOException {
            // A cancel made before read starts is kept, so read still opens the file but returns
            // at the first chunk it reads.
            if (!isCancelled()) {
                state = FileState.LOADING;
            }
            String text;
            // Opened outside the try because a FileNotFoundException here has nothing to close; it
            // propagates unchanged and leaves the state LOADING.
            InputStream in = context.openFileInput(name);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 8 KB chunk; a cancel returns with the playlist untouched,
                    // and finally still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is decoded at once, so a multi-byte character split across two
                // buffers is never cut.
                text = new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
            try {
                // fromJson returns null if it is cancelled mid-items; the check below returns
                // before that null is stored.
                Playlist read = fromJson(new JSONObject(text));
                if (isCancelled()) {
                    return;
                }
                playlist = read;
                state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
                // Thrown even after a cancel, but then the state stays CANCELLED rather than
                // FAILED.
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            // The same time goes into the JSON's timestamp and into this field, so a later read of
            // the file restores it.
            timestamp = System.currentTimeMillis();
            try {
                out.write(toJson(playlist, timestamp).toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", p.version);
            json.put("timestamp", timestamp);
            // put with a null value removes the key, and string reads an absent key back as null,
            // so null fields come back as null.
            json.put("id", p.id);
            json.put("ownerClassName", p.ownerClassName);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("artist", p.artist);
            json.put("album", p.album);
            json.put("genre", p.genre);
            json.put("artwork", p.artwork);
            json.put("folder", p.folder);
            json.put("updateMode", p.updateMode != null ? p.updateMode.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("createdAt", p.createdAt);
            // getCurrentIndex writes -1 rather than a stale out-of-range index.
            json.put("currentIndex", p.getCurrentIndex());
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type != null ? item.type.name() : null);
                items.put(entry);
            }
            json.put("items", items);
            // Omitted when null; fromJson then leaves shuffleOrder null, and the Playlist
            // constructor keeps the order copyTo made.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        /**
         * Throws JSONException when items or timestamp is missing, IllegalArgumentException for
         * a mode or type name that is not a constant.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // Read first so that createdAt below can fall back to it; getLong throws JSONException
            // when it is missing.
            timestamp = json.getLong("timestamp");
            p.version = json.optInt("version", VERSION);
            p.id = string(json, "id");
            p.ownerClassName = string(json, "ownerClassName");
            p.name = string(json, "name");
            p.title = string(json, "title");
            p.artist = string(json, "artist");
            p.album = string(json, "album");
            p.genre = string(json, "genre");
            p.artwork = string(json, "artwork");
            p.folder = string(json, "folder");
            String mode = string(json, "updateMode");
            p.updateMode = mode != null ? UpdateMode.valueOf(mode) : UpdateMode.AUTOMATIC;
            mode = string(json, "shuffleMode");
            p.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : ShuffleMode.SEQUENTIAL;
            mode = string(json, "repeatMode");
            p.repeatMode = mode != null ? RepeatMode.valueOf(mode) : RepeatMode.OFF;
            p.createdAt = json.optLong("createdAt", timestamp);
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                // Returning null here rather than throwing lets read tell a cancel apart from a
                // bad file.
                if (isCancelled()) {
                    return null;
                }
                JSONObject entry = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = string(entry, "uri");
                builder.title = string(entry, "title");
                builder.description = string(entry, "description");
                builder.artist = string(entry, "artist");
                builder.album = string(entry, "album");
                builder.year = string(entry, "year");
                String type = string(entry, "type");
                // valueOf throws IllegalArgumentException for an unknown name, and read reports
                // that as an IOException too.
                builder.type = type != null ? AudioItem.Type.valueOf(type) : null;
                p.items.add(builder.build());
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    // The entries are not checked here; the Playlist constructor discards an order
                    // that is not a permutation.
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Not range-checked here; getCurrentIndex and the Playlist constructor ignore an index
            // outside the items.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        /** A string member, or null when absent or JSON null. */
        private static String string(JSONObject json, String key) {
            // isNull is true both for an absent key and for JSON null, so either reads as null;
            // other values, numbers included, come back as strings.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist's items from the four parallel resource arrays (files, titles,
     * descriptions, type names), as the activity's fixed path does. cancel stops it between items.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /** Set from the main thread by cancel while the worker expands. */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public String folder;

        private final String id;
        private final String title;

        /**
         * id is the playlist's id (its owner's class name), kept by the expanded playlist.
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A builder holding the items, LOADED, or CANCELLED when cancel came first. Arrays that
         * are missing or differ in length give no items, as in the activity.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The plain Builder leaves title unset, so the title comes from this expander and not
            // from the app label.
            Builder builder = new Builder();
            builder.ownerClassName = id;
            builder.title = title;
            builder.artist = artist;
            builder.album = album;
            builder.genre = genre;
            builder.artwork = artwork;
            builder.folder = folder;
            builder.updateMode = UpdateMode.AUTOMATIC;
            // A cancel before expand starts gives a CANCELLED builder with no items and leaves the
            // state CANCELLED.
            if (isCancelled()) {
                builder.state = Builder.State.CANCELLED;
                return builder;
            }
            state = ExpanderState.EXPANDING;
            builder.state = Builder.State.LOADING;
            // Any mismatch, for example 3 files with 2 titles, skips the loop and leaves items
            // null, which build keeps as null.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                builder.items = new ArrayList<>(files.length);
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) {
                        builder.state = Builder.State.CANCELLED;
                        return builder;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type constant; expand then ends by that exception with the state
                    // still EXPANDING.
                    itemBuilder.type = AudioItem.Type.valueOf(types[index]);
                    builder.items.add(itemBuilder.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            // The builder is LOADED once the loop ends, even if cancel arrives after the loop;
            // only the expander's state then reads CANCELLED.
            builder.state = Builder.State.LOADED;
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return builder;
        }

        /**
         * Only sets the flag; expand checks it at its start and before each item.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
