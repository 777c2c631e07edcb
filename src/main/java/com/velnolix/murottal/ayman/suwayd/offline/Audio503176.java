/*
 * Shows an audio playlist in a RecyclerView and drives a bound playback service and a bound cache
 * service from transport buttons, menus and per-track context menu actions. The list comes either
 * from four parallel string-array resources or from a playlist-manager service that loads, expands
 * and saves it as JSON and answers through local broadcasts. onStart binds both services and
 * registers three local receivers, and onStop releases them. The playback receiver keeps the seek
 * bar, time labels, title and play/pause buttons in step with the service. A background task
 * reconciles each track's cache status with the files on storage.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio item list activity.
 */
public class Audio503176 extends AndromoActivity implements View.OnClickListener,
					PlaylistAdapter.ItemSelectListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Ids for the managed-dialog API, switched on by onCreateDialog and onPrepareDialog.
	 * GETTING_TRACK_INFO is the progress dialog that starts a metadata fetch. It is removed and
	 * replaced by TRACK_INFO once results arrive.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the selector that
	 * requestRingtonePermission maps to a RingtoneManager type. 50 is the startActivityForResult
	 * code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context menu group ids. Each menu item uses one of these as its group and the pressed row
	 * index as its item id. onContextItemSelected recovers the action from the group and the track
	 * from the id. onContextItemSelected also handles the download, queue, playback and cache
	 * groups, which onCreateItemContextMenu does not add.
	 */
	private static final int ringtoneGroup = 1;
	private static final int notificationGroup = 2;
	private static final int alarmGroup = 3;
	private static final int shareGroup = 4;
	private static final int infoGroup = 6;
	private static final int downloadAndPlayGroup = 11;
	private static final int addToQueueGroup = 12;
	private static final int cancelDownloadGroup = 13;
	private static final int playNowGroup = 14;
	private static final int playGroup = 15;
	private static final int pauseGroup = 16;
	private static final int stopGroup = 17;
	private static final int clearProgressGroup = 18;
	private static final int removeFromCacheGroup = 19;

	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	private int swatchColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. These fields are filled before
	 * showDialog(TRACK_INFO_DIALOG_ID) and read by onPrepareDialog. They are written to the saved
	 * state, so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the moment the progress dialog is
	 * requested until the fetch ends or is cancelled. It is saved as a parcelable, so a restored
	 * fetch makes onCreate treat the dialog as open.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * Compared with a live stream's uri in hasNewStatus. When they are equal, no stream task runs
	 * and the info dialog opens with an empty result. It travels through the saved state under
	 * "LastBad7Html".
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records a request to show the refresh spinner before the options menu
	 * exists, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
	 * menu item is kept at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusListener cacheServiceListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId = -1;
	/**
	 * A value of -1 means no ringtone request is pending. The pair carries the request code and
	 * the track index across the rationale dialog, the system settings screen and the permission
	 * callback. Every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start at the same value until applyToolbarColors replaces them from the theme or
	 * the toolbar swatch.
	 */
	private int colorNormal = 0xDFFFFFFF;
	private int colorDisabled = 0xDFFFFFFF;
	/**
	 * bindService is asynchronous. serviceBindRequested stops onStart and playTrack from binding
	 * again before onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler uses the looper of the constructing thread, the main thread here.
	 * Runnables posted from metadata callbacks on other threads therefore touch views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. Whichever
	 * comes first, service connection or refreshPlaylistAdapter, consumes it and resets it to -1,
	 * so it plays at most once per value.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference whose get() may yield null. Every
			// use below is guarded by a null check.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so the seek bar and buttons
			// reflect the service as it was when it connected.
			refreshPlaybackUi();
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service keeps a non-empty list that matches ours by isSamePlaylist. The
					// activity then adopts the service's instance, so both share one current index
					// and player state, and the adapter is repointed. A non-matching service list
					// is left alone and ours is not handed over.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so ours becomes its playlist.
					// Playback then starts from position 0 with resume turned off.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// A specific auto-play index takes precedence over the generic flag, which plays
				// track 0. Both are cleared after use, so a later reconnection does not restart
				// playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are drawn from the stored modes, which getShuffleMode and getRepeatMode
			// read from preferences first.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Selects the shared cache file in the service. If a map is loaded under another name,
			// that map is saved and released before switching. With a map but no current name,
			// selectCache receives true. With no map loaded, it receives false.
			String cacheName = "audio_cache.dat";
			if (cacheName.length() > 0) {
				if (cacheService.audioCacheMap != null) {
					if (!cacheName.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.selectCache(cacheName, true);
						} else {
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.releaseCache(cacheService.currentFilename);
							cacheService.selectCache(cacheName, false);
						}
					}
				} else {
					cacheService.selectCache(cacheName, false);
				}
			}

			// Merge this activity's own cache file into the shared cache.
			String mergeName = "Audio503176_cache.dat";
			// The activity's own cache file is merged only when it is neither merged already (marked
			// not found) nor the shared file itself. The loader service is told to merge it and then
			// delete it.
			if (mergeName.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, mergeName)
					&& !mergeName.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, mergeName);
				intent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// The task is kept in a field so onStop can cancel it. Its doInBackground checks
			// isCancelled before each track.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio503176.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceListener = null;
		}
	};

	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time label. blinkVisible holds the state to apply on the
			// next run, so successive runs alternate visible and invisible.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself through the seek bar every 1000 ms while the service reports playing,
			// and stops when it does not. onStop sets seekBar to null, so the next run does
			// nothing and the loop ends.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position. The label then shows
					// "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio503176.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio503176_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio503176_activity_title);

		// The transport controls are inflated from a stub. NO_ID lets the inflated layout keep its
		// own id, which onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached fields that updatePlayPauseButtons also fills
		// lazily. They are only looked up when still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is looked up without a null check here. Later code such as playTrack
		// and the receivers reads its adapter directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId stays -1 only until the first onCreate. It names the app in share text when
		// nothing else is available.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// True when a track-info dialog was open or a fetch was pending. It selects a zero max age
		// for the playlist load below.
		boolean restoredShowTrackInfo;
		if (savedInstanceState != null) {
			restoredShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredShowTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores the refresh-action flags, so the menu built after recreation shows the
			// spinner again if a request was pending.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredShowTrackInfo = false;
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;
		// If the manager is idle, an expandable list is requested from it and a fixed list is
		// built in place. If the manager is busy, only the flags are recomputed, and only on first
		// creation. In that case the spinner appears while expanding and the result arrives
		// through PlaylistManagerReceiver.
		if (!Audio503176_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is passed as the manager's max age. 0 is passed when a track-info dialog
				// was open or being fetched.
				requestPlaylistLoad(!showingTrackInfo && !restoredShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The four arrays must all exist and have equal lengths, or items stays null while
				// the builder is still marked LOADED with a timestamp. For example, 3 files, 3
				// titles, 3 descriptions and 2 types give a loaded playlist with no items.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.folder = "Audio503176/playlist_942561_622955_503176";
				builder.state = Playlist.Builder.State.LOADING;
				Resources resources = getResources();
				String[] trackFiles = resources.getStringArray(R.array.Audio503176_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Audio503176_track_titles);
				String[] trackDescriptions = resources.getStringArray(R.array.Audio503176_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio503176_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.LOADING;
				fillItems: {
					if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
							&& trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
							&& trackFiles.length == trackTypes.length) {
						builder.items = new ArrayList<>(trackFiles.length);
						for (int index = 0; index < trackFiles.length; index++) {
							// A CANCELLED state would leave the labelled block early and skip both
							// the timestamp and the LOADED state.
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break fillItems;
							}
							String trackFile = trackFiles[index];
							// Enum valueOf throws IllegalArgumentException when a type string is
							// not exactly a constant name of AudioItem.Type.
							AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[index]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = trackFile;
							itemBuilder.title = trackTitles[index];
							itemBuilder.description = trackDescriptions[index];
							itemBuilder.type = type;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.LOADED;
				}
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// Shuffle and repeat come from the mode preferences, so a rebuilt list keeps the
				// user's last choices.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Installs or updates the adapter and restores the scroll position. If the service
				// is already bound, it may also start auto-play.
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio503176_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the tint from the toolbar_theme attribute rather
		// than from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * colorNormal tints the transport buttons and the time and title texts. colorDisabled, the
	 * theme's disabled variant of colorNormal, is the off tint for shuffle and repeat. When the
	 * toolbar_theme attribute is missing, colorDisabled equals colorNormal.
	 */
	private void applyToolbarColors(int color) {
		// With -1 and no toolbar_theme attribute, colorNormal keeps whatever value it already had.
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				colorNormal = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			colorNormal = color;
		}

		colorDisabled = colorNormal;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			colorDisabled = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, resId), colorNormal);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int eventSwatch, int toolbarSwatch) {
		// An eventSwatch of -1 means no swatch is available, and the controls background is left
		// unchanged. toolbarSwatch is passed on, where -1 again means the theme colour.
		if (eventSwatch != -1) {
			swatchColor = eventSwatch;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(toolbarSwatch);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is reread from preferences on every start, so changes made elsewhere apply
		// when the activity returns.
		playMode = PodcastPreferences.getPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The START action and player
		// type extra travel in the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.example.murottal.ayman.suwayd.offline.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field.
		// Each start/stop cycle therefore registers a receiver once. Being local broadcasts, only
		// in-process senders reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.murottal.ayman.suwayd.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.murottal.ayman.suwayd.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.murottal.ayman.suwayd.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.murottal.ayman.suwayd.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.murottal.ayman.suwayd.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.murottal.ayman.suwayd.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.murottal.ayman.suwayd.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// When no service is known yet, this shows the disabled state with "0:00" times and the
		// no-track title.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. An EXPANDED manager status triggers a
		// new expansion, and SAVED triggers a load accepting a copy up to a day old. Any other
		// status leaves the current list as it is.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio503176_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and player state are written on every pause, and
		// refreshPlaylistAdapter reads listIndex back when it rebuilds the list.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Hands the current playlist to the manager for saving. This is skipped while the manager
		// is already saving or expanding.
		if (playlistExpandable && !Audio503176_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens even if the connection never completed, because a bind request alone
		// also counts. Both flags are cleared, so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes refreshPlaybackUi and setTrackTitle look them up
		// again. A null seekBar also ends the progressUpdater loop. hideRefreshAction collapses
		// the spinner and clears any pending request to show it.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info fetch and drops the pending item and the service
		// reference before the base teardown.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when present, so a missing key on restore means no
		// fetch was in progress.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing. Otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to expand the list from the same four resource arrays and to save the
	 * result to the JSON file. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
	 * PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio503176_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.folder = "Audio503176/playlist_942561_622955_503176";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// A template without items carries folder, modes and owner. It is registered before
		// startService, so it is in place when the EXPAND intent is delivered later on the main
		// thread.
		Audio503176_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio503176_track_files);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio503176_track_titles);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio503176_track_descriptions);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio503176_track_types);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME",
				"Audio503176_playlist.json");

		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as both select and context-menu
		// listener. Later calls swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from savePlaybackState. When it was never saved, it is 0 and the list
		// shows from the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service. The && binds tighter than ||, so
		// playback starts if the service is stopped, or if it is paused on a different playlist. A
		// playing service is never interrupted. For example, when the service is paused on this
		// same playlist, nothing plays, but autoPlayTrack is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentTrackCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentTrackCorrect) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean currentTrackCorrect = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !currentTrackCorrect) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemSelected(int position) {
		// RecyclerView reports NO_POSITION as -1, and negative positions like that are ignored.
		if (position < 0)
			return;

		playTrack(position);
	}

	/**
	 * The local current index changes even when nothing can be played. Playback needs the
	 * adapter's playlist to hold an item at this position and a known service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;

		if (item != null && audioService != null) {
			// The service receives our playlist before the play intent, so the TRACK_INDEX extra
			// refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView forces refreshPlaybackUi to rewrite the title from the service's
			// now-playing text.
			titleView = null;
			// If the service is not bound yet, the play intent also serves as the bind intent. The
			// UI refresh then happens in onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity's own getPreferences file, which holds listIndex and player state.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.example.murottal.ayman.suwayd.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to our playlist, updates the icon and stores the mode
	 * name with a synchronous commit. Menu callers pass null text, so only the indicator button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Our playlist is shuffled first. The service's playlist then copies our shuffle order when
	 * the sizes agree or the service list has no items, so both step through tracks in the same
	 * order. Otherwise it shuffles on its own. For example, an order of 10 copies to a 10-item
	 * service list, but not to a 12-item one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedShuffleOrder = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null
							&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
							|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copiedShuffleOrder = true;
					}
				}
				if (!copiedShuffleOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * The fallback chain of playlist, then service, then OFF applies only when prefs is null. With
	 * prefs present, a missing key yields OFF, and a stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode. With prefs present, a missing key gives SEQUENTIAL, and an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is completely visible, for example with an empty
			// list. The saved index is then 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					// Player state and current index are written only when a playlist exists.
					// Without one, only the scroll position is stored.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is forced into the toolbar with its own icon.
		// Otherwise it is removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A spinner request recorded before
		// the menu existed is replayed now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every time the menu opens, the radio item matching the stored mode is checked, so the
		// menu always mirrors preferences.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int shuffleModeId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SHUFFLE:
					shuffleModeId = R.id.shuffle_mode_on;
					break;

				case SEQUENTIAL:
				default:
					shuffleModeId = R.id.shuffle_mode_off;
					break;
				}

				MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatModeId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		// This item always shows the no-current-track toast and does nothing else.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so the rebuilt list can scroll back
			// to it.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;

		// The repeat items are handled only when a playlist exists. Otherwise they fall through to
		// the base class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share: {
			// With a service that has a track, the text is "listening to" plus the now-playing
			// text, unless that text is the no-track placeholder, followed by a shareable uri.
			// Otherwise the text comes from the local current item. buildShareText always returns
			// a formatted string, so the app-name fallback applies only when the service branch
			// produced nothing or neither branch ran.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShareable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildShareText(playlist.getCurrentItem());
			}

			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		// The shuffle items leave handled false, so the base class also sees them after the mode
		// changes.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isServicePlayingPlaylist() {
		// The guard used by most playback UI code. It is true when the service's playlist matches
		// ours by isSamePlaylist, whether or not anything is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pressedIndex) {
		// An invalid index produces an empty menu. A null item gets the generic header and no info
		// entry. The ringtone entry also requires a device with telephony.
		if (playlist != null && playlist.isValidIndex(pressedIndex)) {
			AudioItem item = playlist.getItem(pressedIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(infoGroup, pressedIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(ringtoneGroup, pressedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(notificationGroup, pressedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(alarmGroup, pressedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(shareGroup, pressedIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. -1 means the item did not
		// come from that menu and goes to the base class.
		int pressedIndex = item.getItemId();

		if (pressedIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {

		// The three ringtone-type groups share one chain. If settings are writable, the
		// storage-permission step runs at once. Otherwise the user is first sent to the
		// write-settings screen with the code and index remembered.
		case ringtoneGroup:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, pressedIndex);
					break;
				}
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, pressedIndex);
			}
			break;

		case notificationGroup:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, pressedIndex);
					break;
				}
				requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, pressedIndex);
			}
			break;

		case alarmGroup:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ALARM_PERMISSION, pressedIndex);
					break;
				}
				requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, pressedIndex);
			}
			break;

		case shareGroup:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pressedIndex);
					if (audioItem != null) {
						String text = buildShareText(audioItem);
						String shareText = text.length() == 0
								? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : text;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;

		case infoGroup:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pressedIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			break;

		// Live streams and non-cacheable items are skipped. The play intent is wrapped in a
		// PendingIntent that the cache service fires after the download. A second PendingIntent
		// reloads the saved JSON playlist. Each gets its own RequestCodes.next() code, because
		// PendingIntents that differ only in extras would otherwise be matched to the same one.
		case downloadAndPlayGroup:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pressedIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent playIntent = new Intent("com.example.murottal.ayman.suwayd.offline.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.TRACK_INDEX", pressedIndex);
					playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYER_TYPE", 0);
					playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYLIST_ID",
							playlist.ownerClassName);
					playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio503176_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.TITLE", title);
					}
					Intent loadIntent = Audio503176_PlaylistManager.createLoadIntent(this, "Audio503176_playlist.json");
					playIntent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// When the cache service is not bound, the same download is requested
						// through an ACTION_DOWNLOAD intent with autoplay on.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
									playPendingIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download without playback, through the bound service or an ACTION_DOWNLOAD
		// intent with autoplay off.
		case addToQueueGroup:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pressedIndex);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadCache(audioItem.uri);
					} else {
						Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						startService(intent);
					}
				}
			}
			break;

		case cancelDownloadGroup:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(pressedIndex);
				if (audioItem != null) {
					String uri = audioItem.uri;
					if (cacheService.audioCacheMap != null && uri != null && uri.length() > 0) {
						CacheItem.Status status = cacheService.audioCacheMap.getStatus(uri);
						// A cancel is sent only for items that are still QUEUED or DOWNLOADING.
						// The intent goes to FileDownloader with the uri, the current time and the
						// cache file name.
						if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.sampledev.murottal.ayman.suwayd.offline.FileDownloader.action.CANCEL",
									null, cacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
							cancelIntent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.TIMESTAMP",
									System.currentTimeMillis());
							cancelIntent.putExtra("com.sampledev.murottal.ayman.suwayd.offline.extra.AUDIO_CACHE_FILENAME",
									cacheService.currentFilename);
							cacheService.startService(cancelIntent);
						}
					}
				}
			}
			break;

		case playNowGroup:
			playTrack(pressedIndex);
			break;

		case playGroup:
			playTrack(pressedIndex);
			break;

		// Pause and stop act only when the service holds our playlist and the pressed row is its
		// current row. Otherwise they do nothing but still count as handled.
		case pauseGroup:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case stopGroup:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case clearProgressGroup:
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				// For the current track, the service also seeks to 0. For any other track, only
				// the stored progress is cleared, which needs the cache service. The list is
				// redrawn only when something was cleared.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedIndex)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pressedIndex), 0);
					}
					cleared = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(pressedIndex), 0);
					cleared = true;
				}
				if (cleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case removeFromCacheGroup:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(pressedIndex);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
					} else {
						Intent intent = new Intent(AudioCacheService.ACTION_DELETE,
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above reports true, even when its guards skipped the action.
		return true;
	}

	private void requestRingtonePermission(int requestCode, int arg) {
		// Stored first because the rationale dialog and onRequestPermissionsResult read the code
		// and the index from these fields.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		// Without storage permission, the request goes out either after a rationale dialog or
		// directly. The outcome then arrives in onRequestPermissionsResult, and this call returns
		// without acting.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio503176.this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode
							);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// With permission already granted, the code maps directly to a RingtoneManager type and
		// the pending fields are cleared.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_NOTIFICATION_PERMISSION:
			setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_ALARM_PERMISSION:
			setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	private void showPermissionDialog(
			String messageString,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument. The
		// cancel listener covers back presses and touches outside the dialog.
		new AlertDialog.Builder(this)
				.setMessage(messageString)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The track index comes from pendingRequestArg, not from the result arrays. An empty
		// grantResults array, as happens when the request is interrupted, leaves the ringtone
		// unset. Both pending fields are cleared afterwards for every code, including ones passed
		// to the base class.
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * The positive button opens the system screen that manages this package's settings-write
	 * permission. The result returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		showPermissionDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse(
							"package:com.example.murottal.ayman.suwayd.offline"));
					startActivityForResult(
							writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 the settings-write permission is granted at install time, so no runtime
		// check is made.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
		// Clearing the task and pending item first means a state saved from here on no longer
		// records a fetch in progress. The dialog swap is posted because callers may run off the
		// UI thread.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	private boolean hasNewStatus(String newStatus) {
		// A null value never counts as new, and a uri equal to lastHtml does not either.
		return newStatus != null && !newStatus.equals(lastHtml);
	}

	// Closes the progress dialog when track information could not be obtained.
	private void onTrackInfoFailed() {
		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			// The inflated view is kept in a field, so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Both OK and cancel clear showingTrackInfo, so a later save does not
							// bring the dialog back after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		case GETTING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and forgets the item. The
					// dialog is removed only when a task was running.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Each optional section has a heading, a divider line and text. All three show when
			// its value is non-empty and all three hide otherwise. The title alone falls back to a
			// fixed "no title" string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The restore is posted rather than applied directly, so it runs on a
						// later pass of the message queue after the new text is set. It happens
						// only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case GETTING_TRACK_INFO_DIALOG_ID: {
			// Preparing the progress dialog starts the fetch. Live streams use a stream task
			// unless the uri equals lastHtml. Assets read the file descriptor inside the playlist
			// folder, and anything else reads the uri as a file. Stream errors still open the info
			// dialog with an empty result, while tag errors only close the progress dialog.
			final AudioItem itemToUse = pendingItem;
			if (itemToUse != null) {
				if (itemToUse.type.isLiveStream()) {
					if (hasNewStatus(itemToUse.uri)) {
						pendingItem = itemToUse;
						MetadataTask.StreamListener streamListener = new MetadataTask.StreamListener() {
							@Override
							public void onResult(AudioResult result) {
								showTrackInfo(itemToUse, result);
							}

							@Override
							public void onError(Exception exception) {
								showTrackInfo(itemToUse, AudioResult.empty());
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(streamListener);
						metadataTask = task;
						task.execute(itemToUse.uri);
						return;
					}
					showTrackInfo(itemToUse, AudioResult.empty());
					return;
				}

				pendingItem = itemToUse;
				MetadataTask.TagListener tagListener = new MetadataTask.TagListener() {
					@Override
					public void onResult(final String title, final String album, final String artist, final String year) {
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									// An empty or missing tag title falls back to the playlist
									// title. The stream-status text is cleared and the description
									// comes from the item.
									trackInfoTitle = title != null && title.length() > 0 ? title : itemToUse.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = itemToUse.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}

					@Override
					public void onError(Exception exception) {
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									onTrackInfoFailed();
								}
							});
						}
					}
				};

				if (itemToUse.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(tagListener);
					metadataTask = task;
					try {
						String fileName = itemToUse.uri;
						// A restored fetch may run before the playlist loads; its folder is the fixed one.
						String folder = playlist != null ? playlist.folder : "Audio503176/playlist_942561_622955_503176";
						// For example, folder "Audio503176/playlist_942561_622955_503176" and uri
						// "x.mp3" give "Audio503176/playlist_942561_622955_503176/x.mp3". An empty
						// folder leaves just "x.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									onTrackInfoFailed();
								}
							});
						}
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(tagListener);
				metadataTask = task;
				task.execute(itemToUse.uri);
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog closes
			// straight away.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						onTrackInfoFailed();
					}
				});
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, the chain continues to the storage step only if writing
		// is now allowed and both pending values are set. Otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
		// devices without a phone radio, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. Each failure shows its own toast and stops. On success,
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void setAsRingtone(int arg, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(arg)) {
					audioItem = playlist.getItem(arg);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.murottal.ayman.suwayd.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.murottal.ayman.suwayd.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.murottal.ayman.suwayd.offline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int type) {
		String result;
		// Only the three RingtoneManager constants are accepted, and any other value throws. The
		// callers in this class pass only those three.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private String buildShareText(AudioItem item) {
		String text = "";
		// Artist, album and year are joined with commas inside parentheses, skipping empty ones.
		// For example, title "T", artist "A" and year "Y" give "T (A, Y)", with " uri" appended
		// when shareable. Without a title only the uri is used. The result is always wrapped in
		// the listening_to format, even when empty.
		if (item != null) {
			String itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += item.artist;
						if (hasAlbum) {
							itemText += ", " + item.album;
						}
						if (hasYear) {
							itemText += ", " + item.year;
						}
					} else {
						if (hasAlbum) {
							itemText += item.album;
							if (hasYear) {
								itemText += ", " + item.year;
							}
						} else {
							if (hasYear) {
								itemText += item.year;
							}
						}
					}
					itemText += ")";
				}

				if (item.isUriShareable()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
				text = itemText;

			} else {
				itemText = item.uri;
				if (itemText != null && itemText.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {

			// Hands our playlist to the service and plays its current index, or 0 without a
			// playlist. Unlike playTrack, it leaves the resume flag unchanged.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.murottal.ayman.suwayd.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// When the service plays our list, the service moves to the previous track. Otherwise
			// only the local current index moves and the list is redrawn, with no playback.
			case R.id.prev:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Same split as prev. The local step passes MANUAL as the advance reason.
			case R.id.next:
				if (isServicePlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * With the menu built, the refresh item's action view expands and any pending request is
	 * cleared. Without it, the request is recorded for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service holds our playlist. With a track, the bar's
			// max is the duration and its progress is the position. For example, duration 180000
			// and position 60000 put the thumb a third of the way along. A position or duration of
			// -1 shows "0:00".
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten from the service only when the view was dropped, no
					// status exists yet, or the placeholder is showing. Text set by a broadcast,
					// such as an error message, is kept otherwise.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A listener is attached on each call, replacing the previous one. Only moves made
				// by the user seek the service, and only while it plays our playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Without our playlist in the service, the controls reset: bar disabled at 0, play
			// button showing, times at "0:00", placeholder title, blinking stopped and rows
			// redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager accepts a saved copy no older than maxAgeMillis. A day is 86400000, and 0 is
	 * used after a dialog. It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
	 * receiver turns into an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.LOAD",
				null, this, Audio503176_PlaylistManager.class);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME",
				"Audio503176_playlist.json");
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.action.SAVE",
				null, this, Audio503176_PlaylistManager.class);
		serviceIntent.putExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.FILENAME",
				"Audio503176_playlist.json");
		// The playlist to save is registered before the SAVE intent is started, the same order
		// used by expandPlaylist.
		Audio503176_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only when playback is running and
		// the service holds our playlist.
		boolean showPauseButton = isPlaying && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Off uses the colorDisabled tint and on uses colorNormal. The SHUFFLE branch keeps the current
	 * drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS ends with the colorNormal tint like
	 * ONE_TRACK, and OFF uses colorDisabled.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(colorDisabled, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused. Each call replaces its text and shows it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String string) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(string);
		}
	}

	private void setCurrentTimeText(String string) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}

	private void setTrackTitle(String string) {
		// statusText is updated even when no view is found. It is saved with the instance state
		// and compared by refreshPlaybackUi and the playback receiver.
		statusText = string;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(string);
		}
	}

	private void stopTitleBlink() {
		// Without a current-time view nothing happens, including the running flag. Otherwise
		// pending blinks are removed and the label is left visible.
		if (blinker != null && timeCurrentView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String fileName) {
		// The file is looked up in the cache map's directory. Empty or null names count as
		// missing.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.audioCacheMap.getCachePath(), fileName).exists();
	}

	private void applyTrackInfo(AudioItem item, AudioResult trackInfo) {
		// The empty result is recognised by reference comparison with AudioResult.empty(). A real
		// result appends the stream's song title after a blank line and builds a five-line status
		// block from the listener and bitrate fields. A streamStatus of 0 selects the offline
		// text.
		if (trackInfo != null && trackInfo != AudioResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(trackInfo.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate,
							trackInfo.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for stream
		// info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Resets the bar to 0 and the current-time label to "0:00". The bar is looked up first if
		// the reference was dropped.
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		if (blinker != null) {
			// The running flag keeps a second call from posting the blink runnable twice.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				Playlist currentPlaylist = playlist;
				// Callers assign the new list to playlist first, so this compares the new list
				// with the service's, field by field. When they match or are the same object, only
				// the player state is copied before the handover.
				boolean listsAreEquivalent = true;
				if (currentPlaylist != servicePlaylist) {
					if (currentPlaylist != null) {
						if (!ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
								|| !ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
								|| !ObjectUtils.equal(servicePlaylist.updateMode, currentPlaylist.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.createdAt, currentPlaylist.createdAt)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.version, currentPlaylist.version)
								|| !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
							listsAreEquivalent = false;
						}
					} else {
						listsAreEquivalent = false;
					}
				}
				if (!listsAreEquivalent) {
					// A different list is handed over only if it is isSamePlaylist with the
					// service's list. Otherwise the method returns and the service keeps its own.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playlistIndex = servicePlaylist.getCurrentIndex();
					findIndex: {
						// The service's current index is kept if its item matches the track the
						// service is playing. Otherwise the new list is searched by equals, then
						// by uri ignoring case. For example, "b.mp3" at index 5 before and index 2
						// after gives 2. When no index is valid, the new list's current index
						// stays as it is.
						if (playlistIndex == -1
								|| !AudioItem.isSameItem(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								searchItem: {
									if (newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();
										for (playlistIndex = 0; playlistIndex < size; playlistIndex++) {
											if (currentItem.equals(newPlaylist.items.get(playlistIndex))) {
												break searchItem;
											}
										}
									}
									playlistIndex = -1;
								}
								if (playlistIndex == -1) {
									String audioFile = currentItem.uri;
									if (newPlaylist.items != null && audioFile != null) {
										int size = newPlaylist.items.size();
										for (playlistIndex = 0; playlistIndex < size; playlistIndex++) {
											if (audioFile.equalsIgnoreCase(newPlaylist.items.get(playlistIndex).uri)) {
												break findIndex;
											}
										}
										playlistIndex = -1;
									} else {
										playlistIndex = -1;
									}
								}
							} else {
								playlistIndex = -1;
							}
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Static forwarders let code outside an instance call these private methods on a given
	 * activity.
	 */
	static void stopTitleBlink(Audio503176 owner) {
		owner.stopTitleBlink();
	}

	static void refreshPlaylistAdapter(Audio503176 owner) {
		owner.refreshPlaylistAdapter();
	}

	static void showRefreshAction(Audio503176 owner) {
		owner.showRefreshAction();
	}

	static void showTrackInfo(Audio503176 owner, AudioItem item, AudioResult result) {
		owner.showTrackInfo(item, result);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The decision is made before playlist is replaced, so it is checked against the old
			// list. The service takes the loaded list when it holds no playlist or one matching
			// ours.
			boolean assignToService = true;

			if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					assignToService = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio503176_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override those read from file, so a load never changes the
					// user's shuffle or repeat choice.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// A loaded list is written back to the manager right away, while an expanded
					// one is not. Expansion was already requested with saving enabled.
					savePlaylist();
					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt by expansion.
				expandPlaylist();
				return;
			}

			if ("com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					assignToService = false;
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio503176_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
				return;
			}

			if (!"com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.exampledev.murottal.ayman.suwayd.offline.Audio503176.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
				// expansion error changes the UI, by hiding the spinner.
				String status = intent.getStringExtra("com.exampledev.murottal.ayman.suwayd.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
						return;

					case ERROR_LOADING:
						return;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds our playlist, so another list's
			// playback does not drive these controls.
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.example.murottal.ayman.suwayd.offline.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.example.murottal.ayman.suwayd.offline.extra.STATE");

				// The STATE extra must name an AudioService.State constant. Preparing shows the
				// pause button and the service's title from 0:00. Stopped resets the bar and
				// blanks any real title. Playing refreshes everything. Paused shows play and
				// starts blinking.
				switch (AudioService.State.valueOf(playerState)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				// After every state change the rows are redrawn, so per-track indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.example.murottal.ayman.suwayd.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int seekPosition = intent.getIntExtra("com.example.murottal.ayman.suwayd.offline.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}

			if ("com.example.murottal.ayman.suwayd.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.example.murottal.ayman.suwayd.offline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. While the service is stopped and a
				// real title is showing, a new non-empty text blanks the title instead of
				// replacing it.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}

			if (!"com.example.murottal.ayman.suwayd.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.murottal.ayman.suwayd.offline.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title until a later broadcast or
				// refresh rewrites it.
				String message = intent.getStringExtra("com.example.murottal.ayman.suwayd.offline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Set before execute. doInBackground reads the activity's playlist and services on a
		 * worker thread, and onPostExecute runs on the UI thread.
		 */
		Audio503176 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The list is redrawn only when the pass changed a status and was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only media counts as mounted, because the check only needs to read the
				// cache files.
				boolean isStorageMounted = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean isNetworkUp = NetworkChecker.isAvailable();

				if (activity.audioService != null) {
					// The service's current item is used only when it plays our list. Otherwise an
					// empty item stands in, so no track matches it.
					boolean trackIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (trackIsCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					modified = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String trackName = audioItem.uri;
							boolean currentTrackNameMatches;
							// Uris are normalised and compared ignoring case, so two spellings of
							// the same track still match.
							if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
								currentTrackNameMatches = AudioItem.normalizeUri(audioItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							} else {
								currentTrackNameMatches = false;
							}

							if (activity.cacheService.isStatusTracked(trackName)) {
								CacheItem item = activity.cacheService.getCacheItem(trackName);
								// A track flagged cached but whose file is gone or unreadable
								// loses the flag. A DOWNLOADED track is flagged when its file
								// exists and reset to NONE when it does not.
								if (item.cached) {
									if (!(isStorageMounted && activity.cacheFileExists(item.fileName))) {
										activity.cacheService.setFlag(trackName, false);
										modified = true;
									}
								} else if (item.status == CacheItem.Status.DOWNLOADED) {
									if (isStorageMounted && activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setFlag(trackName, true);
									} else {
										activity.cacheService.setStatus(trackName, CacheItem.Status.NONE);
									}
									modified = true;
								}

								CacheItem.Status status = item.status;
								// With the network up, queued tracks are asked to download again.
								// Tracks still marked PLAYING or STREAMING that are not the
								// service's current track become STOPPED.
								if (isNetworkUp && status == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadCache(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!trackIsCurrent || !currentTrackNameMatches)) {
									activity.cacheService.setStatus(trackName, CacheItem.Status.STOPPED);
									modified = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the player. A stopped player leaves its status unchanged and does
							// not count as a change.
							if (trackIsCurrent && currentTrackNameMatches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackName, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setStatus(trackName, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(trackName, CacheItem.Status.PAUSED);
								}
								modified = true;
							}
						}
					}
				} else {
					// Without a service, only the cached and downloaded reconciliation runs.
					// Playback statuses are left as they are.
					int trackCount = activity.playlist.size();
					modified = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String trackName = audioItem.uri;
							if (activity.cacheService.isStatusTracked(trackName)) {
								CacheItem item = activity.cacheService.getCacheItem(trackName);
								if (item.cached) {
									if (isStorageMounted && activity.cacheFileExists(item.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(trackName, false);
								} else {
									if (item.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (isStorageMounted && activity.cacheFileExists(item.fileName)) {
										activity.cacheService.setFlag(trackName, true);
									} else {
										activity.cacheService.setStatus(trackName, CacheItem.Status.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
