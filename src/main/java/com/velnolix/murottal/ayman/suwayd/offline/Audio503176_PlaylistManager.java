/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and through a status name kept in private shared
 * preferences. A load reads a playlist file, rejects it when its age is out of range, and
 * publishes it as the process-wide current playlist. An expand rebuilds the current playlist from
 * string-array resources and can save it afterwards, and a save writes the current playlist to a
 * private file. Cancellation arrives through onStartCommand on the main thread: it sets the
 * volatile flag and the active loader or expander state, which the worker checks after each step.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503176_PlaylistManager
        extends IntentService {

    /**
     * Playlist from the last successful load or expand, shared through the static accessors;
     * EXPAND and SAVE take it as their input.
     */
    private static Playlist          currentPlaylist = null;

    /**
     * Reader or writer of the current load or save; volatile because onStartCommand and onDestroy,
     * on the main thread, set its state while the worker uses it.
     */
    private volatile Playlist.PlaylistFile     loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset within this instance, so later LOAD and EXPAND
     * requests handled by the same instance also report cancellation.
     */
    private volatile boolean              cancelled;
    private          LocalBroadcastManager broadcastManager;

    /**
     * Last value passed to setStatus; broadcasts copy it into their STATUS extra.
     */
    private       volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio503176_PlaylistManager() {
        super("Audio503176_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save (status SAVING) is left alone. Otherwise a loader still loading or saving
        // is marked CANCELLED, and a pending or running expansion is cancelled, before teardown.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.state == Playlist.PlaylistFile.FileState.LOADING ||
             loader.state == Playlist.PlaylistFile.FileState.SAVING)) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
             expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because queued intents only reach
        // onHandleIntent after the current one finishes. The intent still goes to super, so it is
        // also queued and later ignored in onHandleIntent.
        if (intent != null && "com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without an id stops the service even with intents still queued, and
            // onDestroy then cancels any remaining work.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = workIntent.getStringExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME");
            // One day applies only when the extra is absent; a value of 0 or less turns off the
            // age check in loadPlaylist.
            long ageMillis = workIntent.getLongExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails before any file is touched; the error broadcast
            // carries no FILENAME extra when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, ageMillis);
            // Cancellation is checked after loading and takes precedence over success, so even a
            // fully read playlist is dropped and not made current.
            if (cancelled || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current before the broadcast is sent, so receivers calling
                // getCurrentPlaylist see the new one.
                Audio503176_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            // Status here is NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            Playlist newPlaylist = null;
            // With no current playlist, nothing is expanded and the request ends in
            // ERROR_EXPANDING with a null playlist id.
            if (playlist != null) {
                playlistId = playlist.id;
                // These resource ids name four string arrays that are passed together to expand();
                // each defaults to 0 when its extra is absent.
                int filesResourceId = workIntent.getIntExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = workIntent.getIntExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = workIntent.getIntExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = workIntent.getIntExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = workIntent.getStringExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a filename other than the empty string; savePlaylist
                // itself turns a null filename into ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel received before this point skips the resource reads and the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand() runs so that a
                        // cancel from the main thread can reach it; the current playlist's
                        // metadata is copied onto it so the rebuilt playlist keeps it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        expander.artwork = playlist.artwork;
                        expander.folder = playlist.folder;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // This is checked after expand() returns, so a cancel during expansion discards
                // its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // AudioService is told first, then the playlist becomes current and is
                    // broadcast. A requested save runs last, sends its own SAVED or ERROR
                    // broadcast and replaces the EXPANDED status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio503176_PlaylistManager.setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        } else if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = workIntent.getStringExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current when this runs.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.CANCEL".equals(action)) {
            // This was already acted on in onStartCommand, so nothing is left to do.
            return;
        }
    }

    /**
     * Returns the playlist only when it is read and fresh. Otherwise it returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or, when cancelled, leaves status at LOADING for the
     * caller to replace.
     */
    private Playlist loadPlaylist(String filename, long ageMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        try {
            // The clock is read before the file, so reading time does not count toward the age.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (!this.loader.isCancelled()) {
                if (this.loader.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long playlistAge = now - this.loader.timestamp;
                // The age is measured against the loader's stored timestamp, and a timestamp in
                // the future also counts as stale. For example, a one-day limit and a file written
                // 25 hours ago gives STALE, while a limit of 0 accepts any age.
                if (ageMillis > 0 && (playlistAge < 0 || playlistAge > ageMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist as soon as it is built, before onHandleIntent
                    // checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; a missing file gets its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Replaces loader with a writer for the given playlist and writes it to an app-private file,
     * replacing any earlier content under that name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because EXPAND calls this directly while its status is EXPANDED; the
        // SAVING status also makes onDestroy leave the write alone.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        try {
            this.loader.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                this.loader.write(dataOutputStream);
                this.loader.state = Playlist.PlaylistFile.FileState.SAVED;
            } catch (IOException e) {
                // The loader is marked FAILED before the exception is rethrown to the outer catch,
                // which reports the error.
                this.loader.state = Playlist.PlaylistFile.FileState.FAILED;
                throw e;
            } finally {
                if (dataOutputStream != null) {
                    try {
                        // close runs in a finally even if flushing fails; an exception from either
                        // step reaches the outer catch.
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field, which broadcasts read, and the stored name. commit() writes
     * synchronously, so getStatus called right afterwards from another component sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences
            ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it reflects the last worker state even after the service is
     * gone, and returns UNKNOWN when nothing was stored. The stored name must match a
     * PlaylistStatus constant for valueOf to succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences
            ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the age check, so a file loaded through this intent is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.LOAD", null, context, Audio503176_PlaylistManager.class);
        loadIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * STATUS comes from the field, so callers set the status first; the filename and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Common prefix of this service's action and broadcast names, for callers building or matching
     * them.
     */
    public static String getActionPrefix() {
        return "com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.";
    }

}
