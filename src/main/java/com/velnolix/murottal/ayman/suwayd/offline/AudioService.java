/*
 * Plays playlist items one at a time with a MediaPlayer and reports every change as a local
 * broadcast. Start intents bring PLAY, PAUSE, STOP, NEXT and PREVIOUS into onStartCommand. Each
 * track goes through startTrack, which picks an asset, a cached file or the URI as its source and
 * prepares it asynchronously; onPrepared then starts it, and onCompletion asks the playlist for
 * the next one. A PLAY for a playlist the service does not hold puts the service in a static
 * waiting list and fires the request's PendingIntent, and onPlaylistLoaded later hands the list
 * over on the main thread.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bound player service. It plays the items of its playlist with a MediaPlayer, moves through
 * the playlist by its repeat and shuffle modes, and reports every change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states; their names go out in the STATE extra.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below is built from this prefix, so receivers must
     * match these constants and not literal strings.
     */
    private static final String PREFIX = "com.example.murottal.ayman.suwayd.offline.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Services waiting for a playlist the manager is loading for them.
     */
    private static final List<AudioService> waitingServices = new ArrayList<AudioService>();

    /**
     * Where a PLAY that restarts a track begins, in ms.
     */
    public int startPosition;

    /**
     * Each PLAY reads this flag and sets it back to true, so a false from setResumePlayback
     * affects just one PLAY.
     */
    private boolean resumePlayback = true;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set only when the source is a network URI, not an asset or a cached file; isStreaming reads
     * it.
     */
    private boolean fromNetwork;
    /**
     * Offset in ms that onPrepared applies; seekTo replaces it while the track is still preparing.
     */
    private int seekOnPrepared;
    /**
     * Kept from the last start intent that carried PLAYER_TYPE and sent with every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private CacheStatusSource cacheSource;
    private boolean cacheBound;

    /**
     * The PLAY that waits for a playlist: its id, its requested index (-1 for none) and its load
     * PendingIntent; clearWaiting resets all three together.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private PendingIntent pendingLoadIntent;

    /**
     * Only a ServiceBinder whose referenced service implements CacheStatusSource yields a source;
     * any other binder leaves cacheSource null, and remote items then play from their URI.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Object cacheService = service instanceof ServiceBinder
                    ? ((ServiceBinder) service).serviceReference.get() : null;
            cacheSource = cacheService instanceof CacheStatusSource ? (CacheStatusSource) cacheService : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheSource = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static playlist hooks post to this main-looper handler from the manager's thread, so
        // the playlist and player are only changed on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Kept so onDestroy unbinds only after a bind that succeeded.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Each command may switch the player type; without the extra the previous value stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop(true);
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS restart at 0 ms only when the playlist agrees to move; otherwise
            // the current track keeps playing untouched.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing this instance means later playlist loads no longer find it.
        synchronized (waitingServices) {
            waitingServices.remove(this);
        }
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheSource = null;
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist this service does not hold asks the manager for it and waits;
     * otherwise the track at TRACK_INDEX (the first one when invalid) plays.
     */
    private void onPlay(Intent intent) {
        // -1 when no index was sent; the checks below then fall back to the current or first
        // track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Read once here and reset, so a false applies to this PLAY only.
        boolean resume = resumePlayback;
        resumePlayback = true;
        // A first or different playlist id with a load intent defers playback; without a load
        // intent the PLAY goes on with whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                synchronized (waitingServices) {
                    // A second PLAY during a wait replaces the pending id, index and intent but
                    // keeps a single list entry.
                    if (!waitingServices.contains(this)) {
                        waitingServices.add(this);
                    }
                }
                sendLoadIntent();
                return;
            }
        }
        // Also reached when a new id came without a load intent and no playlist is held.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with 5 items and index -1 or 7, the current index plays if it is in range,
            // else item 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The same item with a live player is continued, not reloaded: a paused one goes on from
        // where it stopped, and a playing or preparing one is left alone.
        if (resume && player != null && currentItem != null && AudioItem.isSameItem(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                return;
            }
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
        }
        // Every other case (another item, no player, a stopped state or resume turned off) reloads
        // the track at startPosition.
        startTrack(index, startPosition);
    }

    /**
     * Releases any player and prepares the track at index, to start at position ms.
     */
    private void startTrack(int index, int position) {
        // An index the playlist cannot resolve stops playback and announces it, and no old player
        // is kept.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop(true);
            return;
        }
        // The index is stored before preparing, so NEXT, PREVIOUS and completion move on from this
        // track even when preparing fails.
        playlist.setCurrentIndex(index);
        // The old player goes first, with its listeners detached, so its callbacks cannot reach
        // the new track.
        releasePlayer();
        currentItem = item;
        seekOnPrepared = position;
        fromNetwork = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset items are read from folder/uri inside the app's assets; the descriptor is
                // closed even when setDataSource throws.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A remote item plays from its cached file when the cache holds one; only an
                // uncached network URI marks the track as streaming.
                String path = getCachedPath(item);
                if (path != null) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    fromNetwork = isNetworkUri(item.uri);
                }
            }
            // Listeners get Preparing, the track change and the new title before prepareAsync, so
            // the Playing from onPrepared follows them.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source stops playback and reports the item by its
            // title or URI.
            fail(item);
        }
    }

    /**
     * The cached file of a remote item, or null when the cache does not hold it.
     */
    private String getCachedPath(AudioItem item) {
        CacheStatusSource source = cacheSource;
        // Null when no cache service is bound, the item has no URI or is not cacheable, or the
        // cache lacks it; an empty path also counts as none.
        if (source == null || item.uri == null || !item.isCacheable() || !source.isCached(item.uri)) {
            return null;
        }
        String path = source.getFilePath(item.uri);
        return path != null && path.length() > 0 ? path : null;
    }

    private static boolean isNetworkUri(String uri) {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("rtsp://");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that is no longer current, or after the state has left
        // Preparing.
        if (mp != player || state != State.Preparing) {
            return;
        }
        // Applies the start position, or a seek made while preparing; 0 plays from the top.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist chooses the next track by its repeat and shuffle modes; with
     * none left the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // TRACK_ENDED tells the playlist that this move is automatic, where NEXT passes MANUAL;
        // when the playlist declines, playback stops and is announced.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the track that could not be played, so the message is the last thing
     * the bar shows.
     */
    private void fail(AudioItem item) {
        stop(true);
        // The name falls back from the title to the URI; with no item the message gets an empty
        // name.
        String name = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        broadcastError(getString(R.string.audio_error_unable_to_play, name));
    }

    private void pause() {
        // Pauses only from Playing; a preparing, paused or stopped player is left as it is.
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /**
     * With announce, the title broadcast then carries the no-track text, since currentItem is
     * already null.
     */
    private void stop(boolean announce) {
        releasePlayer();
        currentItem = null;
        fromNetwork = false;
        setState(State.Stopped);
        if (announce) {
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer old = player;
            // The field is cleared and the listeners detached first, so no late callback from the
            // old player can match player.
            player = null;
            old.setOnPreparedListener(null);
            old.setOnCompletionListener(null);
            old.setOnErrorListener(null);
            try {
                old.stop();
            } catch (IllegalStateException e) {
                // Not started yet: release below is enough.
            }
            old.release();
        }
    }

    /**
     * Asks the playlist manager, through the PendingIntent the PLAY carried, for the awaited list.
     */
    private void sendLoadIntent() {
        if (pendingLoadIntent == null) {
            return;
        }
        try {
            // A cancelled PendingIntent ends the wait and reports that there is no playlist.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearWaiting();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Afterwards neither the static list nor the pending fields tie this service to a playlist, so
     * later loads of that id pass it by.
     */
    private void clearWaiting() {
        synchronized (waitingServices) {
            waitingServices.remove(this);
        }
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        pendingIndex = -1;
    }

    /**
     * Called by the playlist manager (on its worker thread) for every playlist it loads: a service
     * waiting for that list takes it and plays the index it was asked for.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // findWaiting copies the matches under the lock, so the posting happens outside it, each
        // on that service's own main-thread handler.
        for (final AudioService service : findWaiting(p)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, since a later PLAY may have changed or
                    // ended the wait between the post and now.
                    if (!isWaitingFor(service, p)) {
                        return;
                    }
                    // Read before clearWaiting resets it to -1.
                    int index = service.pendingIndex;
                    service.clearWaiting();
                    service.setPlaylist(p);
                    // Example: a wait for index 3 in a two-item list plays item 0; a loaded list
                    // always starts at 0 ms, not at startPosition.
                    service.startTrack(p.isValidIndex(index) ? index : 0, 0);
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it expanded the list p: a service waiting for that list
     * asks for it again, since the manager saves it before the new LOAD runs.
     */
    public static void onPlaylistExpanded(final Playlist p) {
        for (final AudioService service : findWaiting(p)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a service still waiting resends, using the load intent it kept.
                    if (isWaitingFor(service, p)) {
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    private static List<AudioService> findWaiting(Playlist p) {
        List<AudioService> found = new ArrayList<AudioService>();
        synchronized (waitingServices) {
            for (AudioService service : waitingServices) {
                if (isWaitingFor(service, p)) {
                    found.add(service);
                }
            }
        }
        return found;
    }

    private static boolean isWaitingFor(AudioService service, Playlist p) {
        // A playlist without an id never matches, and neither does a service with no pending id.
        return p != null && p.id != null && p.id.equals(service.pendingPlaylistId);
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps a copy of the state, and setPlaylist carries it over to a new object
        // for the same list.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category is added so that receivers whose filters name it still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False makes the next PLAY start its track again from startPosition, even the paused one.
     */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list to play from; a new object for the same list takes over the player's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A replacement object for the same list inherits the current state; a different list
        // keeps its own.
        if (newPlaylist != null && newPlaylist.isSamePlaylist(playlist)) {
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True only while a track is loading or playing from the network.
     */
    public boolean isStreaming() {
        // A cached or asset track never counts as streaming, and neither does a paused network
        // track.
        return fromNetwork && (state == State.Playing || state == State.Preparing);
    }

    public boolean hasTrack() {
        // Also true while preparing or paused, as long as both a player and an item exist.
        return player != null && currentItem != null;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in ms of a prepared track, else -1.
     */
    public int getCurrentPosition() {
        MediaPlayer mp = player;
        // Stopped and Preparing give -1 because the player has no prepared media to ask.
        if (mp == null || (state != State.Playing && state != State.Paused)) {
            return -1;
        }
        return mp.getCurrentPosition();
    }

    /**
     * Duration in ms of a prepared track, else -1.
     */
    public int getDuration() {
        MediaPlayer mp = player;
        if (mp == null || (state != State.Playing && state != State.Paused)) {
            return -1;
        }
        return mp.getDuration();
    }

    /**
     * Seeks the current track (a track still preparing starts there) and broadcasts the position.
     */
    public void seekTo(int ms) {
        // Without a player the seek is dropped and nothing is broadcast.
        if (player == null) {
            return;
        }
        // While preparing, the seek replaces the offset that onPrepared will apply.
        if (state == State.Preparing) {
            seekOnPrepared = ms;
        } else {
            player.seekTo(ms);
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist or a mode, OFF and SEQUENTIAL are reported as defaults.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
