/*
 * Tests the playlist manager service by driving its intents directly. Each test builds the service
 * with manager(), which first registers a local receiver that records the short names of the
 * manager's broadcasts. The test then calls onHandleIntent with LOAD, SAVE or EXPAND requests, and
 * reads the result from getStatus and the static current playlist. Broadcasts are delivered only
 * when the main looper runs, so each broadcast check calls idle() first. The saved file lives in
 * the app's private files, and writeFile can back-date or future-date it.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, and the first start through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist in the app's private files; tests write, corrupt and check this
     * file directly.
     */
    static final String FILE = "Audio503176_playlist.json";
    /**
     * Prefix of the manager's action and broadcast names; the receiver in manager() strips the
     * broadcast part so that broadcasts holds names such as PLAYLIST_LOADED.
     */
    static final String P = "com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras; request() uses it to pass FILENAME.
     */
    static final String X = "com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver from manager(), in the order the broadcasts
     * arrive.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Test
    public void firstStartExpandsSavesAndShowsTheArrays() {
        // A null launch with no saved file yet is the first start: the manager expands the
        // resource arrays into a playlist and saves it, so the status is SAVED and the file exists
        // afterwards.
        Audio503176 activity = AppHost.install().launch(null).get();
        assertEquals(PlaylistStatus.SAVED, Audio503176_PlaylistManager.getStatus(activity));
        assertTrue(app.getFileStreamPath(FILE).exists());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Reads the adapter's playlist field directly, so the check covers the object the list
        // binds, not a fresh load.
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals(Audio503176.class.getName(), shown.id);
        assertEquals("Audio503176/playlist_942561_622955_503176", shown.folder);
        List<String> texts = new ArrayList<>();
        // Collects the text of every TextView under the recycler, hidden ones included.
        collectTexts(list, texts);
        String[] titles = app.getResources().getStringArray(R.array.Audio503176_track_titles);
        assertEquals(titles.length, shown.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], shown.getItem(i).title);
            // The title is passed as the assertion message, so a failure names the missing row.
            assertTrue(titles[i], texts.contains(titles[i]));
        }
    }

    @Test
    public void loadAcceptsOnlyAFileWithin24Hours() throws Exception {
        Audio503176_PlaylistManager manager = manager();
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        // One hour old is FRESH and loads; 25 hours old is past the 24-hour limit and is STALE;
        // one hour in the future is STALE too, so the age check also rejects stamps ahead of now.
        long[] stamps = {now - hour, now - 25 * hour, now + hour};
        for (int i = 0; i < stamps.length; i++) {
            writeFile(sample(), stamps[i]);
            // Clears the static current playlist so that the next check reflects only this LOAD's
            // result.
            Audio503176_PlaylistManager.setCurrentPlaylist(null);
            manager.onHandleIntent(request("LOAD"));
            PlaylistStatus expected = i == 0 ? PlaylistStatus.FRESH : PlaylistStatus.STALE;
            assertEquals(expected, Audio503176_PlaylistManager.getStatus(manager));
            assertEquals(i == 0, Audio503176_PlaylistManager.getCurrentPlaylist() != null);
        }
        // createLoadIntent asks for no age check: the future-dated file loads.
        manager.onHandleIntent(Audio503176_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio503176_PlaylistManager.getStatus(manager));
        idle();
        // One broadcast per LOAD in order: the fresh load, the two rejected ones, then the
        // unchecked load.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void saveThenLoadGivesEqualItemsOfEveryType() {
        Audio503176_PlaylistManager manager = manager();
        Playlist saved = sample();
        // A non-zero index shows that the saved file carries the current position.
        saved.setCurrentIndex(2);
        Audio503176_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(request("SAVE"));
        assertEquals(PlaylistStatus.SAVED, Audio503176_PlaylistManager.getStatus(manager));
        Audio503176_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD"));
        Playlist loaded = Audio503176_PlaylistManager.getCurrentPlaylist();
        // The sample holds one item of each type, so list equality covers every type's fields
        // after the round trip.
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.createdAt, loaded.createdAt);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void missingBadOrNothingToSaveGiveTheirStatus() throws Exception {
        Audio503176_PlaylistManager manager = manager();
        // A new test app has no saved file, so the first LOAD finds nothing.
        manager.onHandleIntent(request("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio503176_PlaylistManager.getStatus(manager));
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Valid JSON start but truncated, so reading fails and the status is ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        manager.onHandleIntent(request("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio503176_PlaylistManager.getStatus(manager));
        Audio503176_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to save.
        manager.onHandleIntent(request("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio503176_PlaylistManager.getStatus(manager));
        idle();
        // Both failed loads send PLAYLIST_NOT_LOADED; the failed save sends ERROR and never
        // PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
        // Cancelling before expand starts makes expand return at once: the builder is CANCELLED
        // and its items stay null.
        expander.cancel();
        Playlist.Builder built = expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""},
                new String[] {"ASSET"});
        assertEquals(Playlist.Builder.State.CANCELLED, built.state);
        assertNull(built.items);

        Audio503176_PlaylistManager manager = manager();
        writeFile(sample(), System.currentTimeMillis());
        Playlist before = sample();
        Audio503176_PlaylistManager.setCurrentPlaylist(before);
        // The CANCEL goes through onStartCommand, not onHandleIntent; that one cancel makes both
        // following requests end as cancelled.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(request("LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio503176_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(request("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio503176_PlaylistManager.getStatus(manager));
        // Identity check: a cancelled load or expand leaves the same playlist object in place, not
        // a copy or a new list.
        assertTrue(before == Audio503176_PlaylistManager.getCurrentPlaylist());
        idle();
        assertFalse(broadcasts.contains("PLAYLIST_LOADED") || broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    /** Three items, one of each type, with artist, album and year. */
    static Playlist sample() {
        // Takes the application context itself, so PlaylistTest can call it without an instance of
        // this class.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.ownerClassName = Audio503176.class.getName();
        builder.folder = "f";
        builder.items = new ArrayList<>();
        // One item per AudioItem.Type: the asset gets a relative file name, and every other type
        // gets an HTTP address that carries the type's name.
        for (AudioItem.Type type : AudioItem.Type.values()) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = type == AudioItem.Type.ASSET ? "a.mp3" : "http://h/" + type;
            item.title = "T" + type;
            item.description = "D";
            item.artist = "Ar";
            item.album = "Al";
            item.year = "2001";
            item.type = type;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    private Audio503176_PlaylistManager manager() {
        // Delivered on the main looper, so entries appear only after idle().
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "broadcast.").length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // The filter lists the default category so that broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call registers one more receiver, so calling manager() twice in one test would
        // record every broadcast twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The receiver is registered before the service is created, so no broadcast from creation
        // is missed; tests then call its methods directly on the test thread.
        return Robolectric.buildService(Audio503176_PlaylistManager.class).create().get();
    }

    private Intent request(String action) {
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", FILE);
    }

    /** Saves the playlist as the manager does, then dates the file at stamp. */
    private void writeFile(Playlist playlist, long stamp) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the playlist the same way the manager saves it, so only the timestamp differs
        // from a real save.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        // The age check reads this JSON field, not the file's modification time, so overwriting it
        // dates the file.
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).put("timestamp", stamp);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private static void idle() {
        // Runs pending main-looper work, which delivers queued local broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
