/*
 * Tests the track info dialog reached from a row's context menu, for a packaged asset and for a
 * live stream. The static helpers, menu(), pick(), item() and savePlaylist(), also drive
 * SetRingtoneTest. savePlaylist writes the file the manager loads on start, so a test chooses the
 * rows before launch. For assets the tag reader is given fixed metadata; for streams a local HTTP
 * server serves the status page that StreamMetadataTask parses. statusPageRules checks the parser
 * and the listener calls directly.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The asset folder the first start's playlist uses; savePlaylist sets it as the saved
     * playlist's folder too.
     */
    static final String FOLDER = "Audio503176/playlist_942561_622955_503176";

    /** Long-presses a row: its context menu. */
    static ListView menu(Audio503176 activity, int row) {
        // Lays out first, since the recycler has no row views until it is measured.
        Start.layout(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Runs the long click's pending work so that the menu dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the menu's item with this text; false when the menu does not offer it. */
    static boolean pick(ListView menu, String text) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Compares each item's string with the text, so a menu item must print as its label.
            if (menu.getItemAtPosition(i).toString().equals(text)) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the address, title and type are set; SetRingtoneTest and the stream test need no more.
     */
    static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = title;
        b.type = type;
        return b.build();
    }

    /** Saves the playlist the app loads on start instead of the arrays'. */
    static void savePlaylist(Context context, AudioItem... items) throws IOException {
        Playlist.Builder b = new Playlist.Builder(context);
        b.ownerClassName = Audio503176.class.getName();
        b.folder = FOLDER;
        b.items = Arrays.asList(items);
        // The same file name the manager reads on start; mode 0 is Context.MODE_PRIVATE.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio503176_playlist.json", 0));
        new Playlist.PlaylistFile(b.build()).write(out);
        out.close();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields give null, so one list assertion checks both the values and which fields
        // the dialog hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog trackInfo(AppHost host, Audio503176 activity, int row) {
        assertTrue(pick(menu(activity, row), activity.getString(R.string.audio_context_menu_track_info)));
        // Runs the services so that the fetch finishes and the info dialog is the latest one.
        host.runServices();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void assetRowShowsItsTags() throws Exception {
        AppHost host = AppHost.install();
        Audio503176 activity = host.launch(null).get();
        // The stand-in tag reader sees each asset as one file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata("asset", METADATA_KEY_TITLE, "The Opening");
        addMetadata("asset", METADATA_KEY_ARTIST, "A Reciter");
        addMetadata("asset", METADATA_KEY_YEAR, "1999");

        Dialog info = trackInfo(host, activity, 0);
        String description = activity.getResources().getStringArray(R.array.Audio503176_track_descriptions)[0];
        // Album and stream fields are hidden, since only title, artist and year were set and the
        // row is not a stream; the description comes from the resource array.
        assertEquals(Arrays.asList("The Opening", "A Reciter", null, "1999", null, description),
                Arrays.asList(text(info, R.id.title_text), text(info, R.id.artist_text), text(info, R.id.album_text),
                        text(info, R.id.year_text), text(info, R.id.shoutcast_text), text(info, R.id.description_text)));
    }

    @Test
    public void aFetchRestoredBeforeTheListLoadsReadsTheAppsAssetFolder() {
        AppHost host = AppHost.install();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata("asset", METADATA_KEY_TITLE, "The Opening");
        // Recreated while a row's fetch ran: the progress dialog comes back before the list loads.
        Bundle dialogs = new Bundle();
        // The keys follow the saved-dialog entries the framework restores on recreation.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle saved = new Bundle();
        saved.putBundle("android:savedDialogs", dialogs);
        // The item whose fetch was running when the activity was recreated.
        saved.putParcelable("GettingTrackInfo", item("001.wav", "One", AudioItem.Type.ASSET));
        // Creates the activity from this saved state, so the restored fetch starts before the
        // playlist has loaded.
        Robolectric.buildActivity(Audio503176.class).setup(saved);
        host.runServices();
        assertEquals("The Opening", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void streamRowShowsTheServersStatusAndSong() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the stream's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Such servers answer only a browser.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla/");
            // Fields in order: current listeners 12, status 1, peak 40, max 100, unique 9, bitrate
            // 128, then the song.
            byte[] body = (browser ? "<html><body>12,1,40,100,9,128,A Reciter - Al-Fatihah, 1-7</body></html>"
                    : "denied").getBytes("UTF-8");
            exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppHost host = AppHost.install();
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The saved playlist has one stream row, so row 0 is the stream.
            savePlaylist(RuntimeEnvironment.getApplication(), item(uri, "Live", AudioItem.Type.STREAM));
            Audio503176 activity = host.launch(null).get();

            Dialog info = trackInfo(host, activity, 0);
            String nl = System.getProperty("line.separator");
            // The dialog title is the item's title, a blank line, then the song from the status
            // page.
            assertEquals("Live" + nl + nl + "A Reciter - Al-Fatihah, 1-7", text(info, R.id.title_text));
            // Status 1 shows as online; current listeners shows 12 together with the unique count
            // 9.
            assertEquals(String.join(nl, activity.getString(R.string.metadata_status_online),
                    activity.getString(R.string.metadata_current_listeners, 12, 9),
                    activity.getString(R.string.metadata_peak_listeners, 40),
                    activity.getString(R.string.metadata_max_listeners, 100),
                    activity.getString(R.string.metadata_bitrate, 128)), text(info, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so that the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void statusPageRules() throws Exception {
        // Spaces and the trailing CRLF are trimmed, and everything after the sixth comma is the
        // song, commas included.
        AudioResult result = StreamMetadataTask.parse(" 3,0,5,50,2,64,Song, with, commas \r\n");
        assertEquals(Arrays.asList(3, 0, 5, 50, 2, 64, "Song, with, commas"),
                Arrays.asList(result.currentListeners, result.streamStatus, result.peakListeners,
                        result.maxListeners, result.uniqueListeners, result.bitrate, result.getSongTitle()));
        // A seventh field that is empty gives an empty song, not a failure; the tags are removed
        // here in upper case as the stream test's were in lower case.
        assertEquals("", StreamMetadataTask.parse("<BODY>1,1,1,1,1,1,</BODY>").getSongTitle());
        // Each fails to parse: an empty page, only six fields with no song field, and a field that
        // is not a number.
        for (String bad : new String[] {"", "<html><body>3,1,5,50,2,64</body></html>", "3,1,x,50,2,64,Song"}) {
            try {
                StreamMetadataTask.parse(bad);
                fail(bad);
            } catch (IOException expected) {
                // the dialog shows the item's title alone
            }
        }

        // A server that does not answer is an error; a cancelled task calls nothing back.
        final List<Object> calls = new ArrayList<Object>();
        MetadataTask.StreamListener listener = new MetadataTask.StreamListener() {
            @Override
            public void onResult(AudioResult result) {
                calls.add(result);
            }

            @Override
            public void onError(Exception exception) {
                calls.add(exception);
            }
        };
        // Binds and then closes a socket to get a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        AppHost host = AppHost.install();
        // Refused connection: one IOException reaches onError.
        new StreamMetadataTask(listener).execute(uri);
        // Cancelled at once, so this task calls neither method and the count stays at one.
        new StreamMetadataTask(listener).execute(uri).cancel(true);
        host.runServices();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0) instanceof IOException);
    }
}
