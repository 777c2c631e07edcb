package com.velnolix.murottal.ayman.suwayd.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback through the activity with the real player service, then the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String P = "com.example.murottal.ayman.suwayd.offline.";
    private static final String LIST = "Audio503176_playlist.json";
    private static final String OWNER = Audio503176.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio503176 activity;
    private AudioService service;
    private final List<ActivityController<Audio503176>> launched = new ArrayList<ActivityController<Audio503176>>();

    @Before
    public void setUp() {
        host = AppHost.install();
        service = host.service(AudioService.class);
    }

    /** Screens left open would keep their receivers into the next test. */
    @After
    public void tearDown() {
        for (ActivityController<Audio503176> controller : launched) {
            controller.pause().stop().destroy();
        }
    }

    private void launch(Intent extras) {
        launched.add(host.launch(extras));
        activity = launched.get(launched.size() - 1).get();
    }

    private TextView row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.audio_row_title);
    }

    private boolean marked(int position) {
        return row(position).getTypeface() != null && row(position).getTypeface().getStyle() == Typeface.BOLD;
    }

    private void tap(int position) {
        ((View) row(position).getParent()).performClick();
        host.runServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runServices();
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.runServices();
    }

    private void play(Intent intent) {
        app.startService(intent.setAction(service.getPlayAction()).setClass(app, AudioService.class));
        host.runServices();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Playlist otherList() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.ownerClassName = "other";
        builder.items = new ArrayList<AudioItem>();
        return builder.build();
    }

    @Test
    public void tapRowPlaysItsAssetAndShowsItInTheBar() {
        launch(null);
        tap(1);
        assertEquals("Al-Baqarah", playing());
        assertEquals("Al-Baqarah", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(AppHost.DURATION_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:05", text(R.id.time_total));
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(marked(1));
        assertFalse(marked(0));
    }

    @Test
    public void pauseBlinksPlayResumesTapRestartsStopClears() {
        launch(null);
        tap(0);
        idle(3000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 8; i++) {
            idle(250);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        click(R.id.play);
        assertEquals("Al-Fatihah", playing());
        assertEquals(3000, service.getCurrentPosition(), 500);
        tap(0);
        assertEquals(0, service.getCurrentPosition(), 500);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrOnlyTheMarkedRow() {
        launch(null);
        tap(0);
        click(R.id.next);
        assertEquals("Al-Baqarah", playing());
        click(R.id.prev);
        assertEquals("Al-Fatihah", playing());
        service.setPlaylist(otherList());
        click(R.id.next);
        assertEquals("Al-Fatihah", playing());
        assertTrue(marked(1));
    }

    @Test
    public void remoteRowStreamsUntilTheCacheHoldsIt() throws Exception {
        final byte[] body = new byte[4096];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/r.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r.mp3";
            FileOutputStream out = app.openFileOutput(LIST, 0);
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + OWNER
                    + "\",\"ownerClassName\":\"" + OWNER + "\",\"items\":[{\"uri\":\"" + url
                    + "\",\"title\":\"Remote\",\"type\":\"URL\"}]}").getBytes("UTF-8"));
            out.close();
            launch(null);
            tap(0);
            assertEquals("Remote", playing());
            assertTrue(service.isStreaming());
            menu(R.id.stop);
            context(11, 0);
            assertEquals("Remote", playing());
            assertFalse(service.isStreaming());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        launch(null);
        tap(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.runServices();
        assertEquals(30000, service.getCurrentPosition(), 500);
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() {
        launch(null);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter tint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(tint, shuffle.getColorFilter());
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Menu options = new PopupMenu(activity, shuffle).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        List<Integer> order = service.getPlaylist().shuffleOrder;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(order.get(0));
        click(R.id.next);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());

        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        launch(null);
        menu(R.id.share);
        String appName = AppUtils.getAppName(activity, AppUtils.getAppNameResId(activity));
        assertEquals(activity.getString(R.string.listening_to, appName), shared());
        tap(0);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Al-Fatihah"), shared());
        service.getPlaylist().getItem(2).artist = "Reciter";
        service.getPlaylist().getItem(2).year = "2001";
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(activity);
        ((View) row(2).getParent()).createContextMenu(rowMenu);
        activity.onContextItemSelected(rowMenu.getItem(rowMenu.size() - 1));
        assertEquals(activity.getString(R.string.listening_to, "Ali 'Imran (Reciter, 2001)"), shared());
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowActionsPlayPauseAndStopOnlyTheCurrentRow() {
        launch(null);
        context(14, 1);
        assertEquals("Al-Baqarah", playing());
        context(16, 0);
        context(17, 0);
        assertEquals("Al-Baqarah", playing());
        context(16, 1);
        assertTrue(service.isPaused());
        context(15, 2);
        assertEquals("Ali 'Imran", playing());
        context(17, 2);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNeverInterrupts() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Ali 'Imran", playing());
        tap(0);
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Al-Fatihah", playing());
    }

    @Test
    public void playForAListNotHeldLoadsItThenPlays() {
        launch(null);
        service.setPlaylist(otherList());
        app.deleteFile(LIST);
        Intent load = Audio503176_PlaylistManager.createLoadIntent(app, LIST);
        play(new Intent().putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", OWNER)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertEquals(OWNER, service.getPlaylist().id);
        assertEquals("Ali 'Imran", playing());
    }

    @Test
    public void playResumesThePausedTrackUnlessToldToRestart() {
        launch(null);
        tap(0);
        idle(5000);
        click(R.id.pause);
        Intent first = new Intent().putExtra(P + "extra.TRACK_INDEX", 0);
        play(first);
        assertEquals(5000, service.getCurrentPosition(), 500);
        click(R.id.pause);
        service.setResumePlayback(false);
        service.startPosition = 1000;
        play(first);
        assertEquals(1000, service.getCurrentPosition(), 500);
        idle(2000);
        click(R.id.pause);
        play(first);
        assertEquals(3000, service.getCurrentPosition(), 500);
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        launch(null);
        tap(1);
        idle(AppHost.DURATION_MS + 100);
        assertEquals("Ali 'Imran", playing());
        idle(AppHost.DURATION_MS + 100);
        assertTrue(service.isStopped());
        menu(R.id.repeat_mode_all);
        tap(2);
        idle(AppHost.DURATION_MS + 100);
        assertEquals("Al-Fatihah", playing());
        menu(R.id.repeat_mode_single);
        idle(AppHost.DURATION_MS + 100);
        assertEquals("Al-Fatihah", playing());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackFailingToPrepareShowsTheErrorAndStops() {
        launch(null);
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.postEvent(new ShadowMediaPlayer.MediaEvent() {
                    @Override
                    public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                        smp.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                });
            }
        });
        tap(0);
        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, "Al-Fatihah"), text(R.id.track_title));
    }
}
