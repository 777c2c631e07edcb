/*
 * Handles each request on the IntentService worker thread, one at a time. It checks the item and
 * sound type, deletes any media store rows already pointing at the target path, writes the track
 * into the type's public folder and registers it, then points the system default for that type at
 * the new entry. On Q and later the media store creates the file and the track is streamed into it
 * while the entry is pending. Before Q the file is written directly and then inserted with its
 * path and size. Every exception becomes an ERROR broadcast, so callers only listen for the two
 * results.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: copies it into the public
 * folder of that sound type, adds it to the media store and makes it that type's default. Ends
 * with a local RINGTONE_SET broadcast, or ERROR when any step fails; both carry RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix of every extra and result action, keeping them distinct from other components' names.
     */
    private static final String PREFIX = "com.example.murottal.ayman.suwayd.offline.SetRingtoneService.";

    /** The AudioItem to set. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, for an ASSET item. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    /**
     * Used for both the connect and the read timeout of a download, so a stalled server fails the
     * request instead of holding the worker thread.
     */
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // -1 is no sound type: publicDirectoryOf then throws and the request ends as ERROR. The
        // type is read outside the try so that failures report it back too.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        String action;
        // Catching Exception rather than IOException also turns the IllegalArgumentException for a
        // bad type, and runtime failures from the media store, into the ERROR broadcast.
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
            action = RINGTONE_SET;
        } catch (Exception e) {
            Log.w(TAG, "Unable to set sound", e);
            action = ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Called first so an invalid type fails before anything else is touched.
        String directory = publicDirectoryOf(type);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        // Live streams are rejected before any storage or media store work.
        if (item.type.isLiveStream()) {
            throw new IOException("A live stream can't be set: " + item.uri);
        }
        // Both branches write under the external storage public folder, so it must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        String name = fileNameOf(item);
        // The target path is built for both branches. Before Q the track is written there, and on
        // every version it is the key for finding earlier entries.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A track set before is replaced, not listed twice.
        Cursor listed = resolver.query(table, new String[] {BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null);
        // Every row with this path is deleted. A null cursor just skips the cleanup.
        if (listed != null) {
            try {
                while (listed.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, listed.getLong(0)), null, null);
                }
            } finally {
                listed.close();
            }
        }

        ContentValues values = new ContentValues();
        // The title falls back to the file name when the item has none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // Only the flag for the requested type is true and IS_MUSIC is false, so the entry is
        // listed among that type's sounds rather than as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);
        Uri entry;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Q the media store makes the file in the public folder; the track is written
            // through it and shown once complete.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 keeps the entry hidden until the update after the copy clears it. A
            // failed copy deletes the entry, so no empty pending row is left.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            entry = insert(table, values);
            try {
                // openOutputStream can return null; copyTrack turns that into an IOException, so
                // the entry is still deleted.
                copyTrack(item, folder, resolver.openOutputStream(entry));
            } catch (IOException e) {
                resolver.delete(entry, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(entry, done, null, null);
        } else {
            File dir = file.getParentFile();
            // The folder is created if missing; if that fails, the request stops before any file
            // is written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            try {
                copyTrack(item, folder, new FileOutputStream(file));
            } catch (IOException e) {
                // A partial file is removed, so a failed copy leaves nothing in the public folder.
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The length is read after the copy, so the size matches what was written.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            entry = insert(table, values);
        }
        // Runs only once the entry holds the whole track: on Q after IS_PENDING is cleared, and
        // before Q after the insert.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
    }

    private Uri insert(Uri table, ContentValues values) throws IOException {
        Uri entry = getContentResolver().insert(table, values);
        // A null from insert means the provider refused the row. It becomes an IOException, so no
        // null URI is passed on to setActualDefaultRingtoneUri.
        if (entry == null) {
            throw new IOException("The media store did not take " + values);
        }
        return entry;
    }

    /** The public folder of a sound type; any other type throws IllegalArgumentException. */
    private static String publicDirectoryOf(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** The last segment of the track's URI, with characters unsafe in a file name replaced. */
    private static String fileNameOf(AudioItem item) {
        // getLastPathSegment gives the decoded segment, so .../audio/001%20Al-Fatiha.mp3 yields
        // "001 Al-Fatiha.mp3". With no path segment, the title plus ".mp3" is used, or "track.mp3"
        // when there is no title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title != null && item.title.length() > 0 ? item.title + ".mp3" : "track.mp3";
        }
        // ASCII letters and digits, dot, underscore, space and hyphen are kept; every other
        // character becomes '_', non-ASCII letters included. For example, "a:b*.mp3" becomes
        // "a_b_.mp3".
        return name.replaceAll("[^A-Za-z0-9._ -]", "_");
    }

    private static String mimeTypeOf(String fileName) {
        // The text after the last dot is looked up lower-cased in Android's MIME map ("x.OGG" is
        // looked up as "ogg"). URLConnection's guess from the name comes next, and audio/mpeg is
        // used when both give nothing.
        int dot = fileName.lastIndexOf('.');
        String type = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type != null ? type : "audio/mpeg";
    }

    /**
     * Writes the track to out and closes it: an asset is read from folder/uri in the app's
     * assets, anything else by HTTP from its URI.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("Nowhere to write " + item.uri);
        }
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // An asset is read from folder/uri, or from uri alone when no folder was passed.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int code = connection.getResponseCode();
                // Any status other than 200 fails before a byte is written, so an error page is
                // never saved as the track.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + item.uri);
                }
                in = connection.getInputStream();
            }
            // The inner finally closes the input. The outer one closes out and disconnects, so an
            // exception from the copy loop still releases the stream, the target and the
            // connection.
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
