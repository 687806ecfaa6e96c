/*
 * An Android activity that lists one audio playlist, drives playback through a bound AudioService
 * and keeps per-track cache state through a bound AudioCacheService. The playlist comes from one
 * of two places. It is built synchronously from resource arrays in onCreate, or it is loaded or
 * expanded asynchronously by Audio531850_PlaylistManager, whose result broadcasts reach
 * PlaylistManagerReceiver; that receiver swaps the playlist field and pushes it to the service
 * through mergePlaylist. Commands go to the service as started intents, and state comes back as
 * local broadcasts to AudioServiceReceiver, which updates the seek bar, time texts, title and
 * play/pause buttons. onStart binds the service and registers the receivers; onStop saves,
 * cancels, unbinds and unregisters, so broadcasts are handled only between those two calls.
 * Shuffle and repeat live in shared preferences and are copied into both the local and the service
 * playlist.
 */
package com.E.L.I.lab.dev3939.andapps051;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * The activity is its own click listener for the transport buttons, and it receives row taps and
 * row context-menu requests from PlaylistAdapter. Every row action is dispatched from
 * onContextItemSelected by menu group id.
 */
public class Audio531850 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ItemMenuListener {
	// Time delay for progress updater
	private static final int UPDATE_FREQUENCY = 1000;

	// Checks the theme of the parent activities
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	// Service broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped whenever the service is not playing this activity's playlist
			// (or no service or playlist exists yet), so another playlist's progress never moves
			// these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			// Update the controls when the state changes
			if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE",
						0);
				// valueOf maps the extra to a PlaybackState constant. It throws
				// IllegalArgumentException for a name that matches no constant and
				// NullPointerException when the extra is missing, so the sender must always
				// include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// While preparing, the title is taken straight from the service, the pause button
				// is shown, any pause blink is stopped and the position is reset to 0:00 before
				// real progress arrives.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Playing: {
					// refreshControls re-reads duration and position from the service and restarts
					// progressUpdater if the service is playing.
					refreshControls();
					updatePlayControls(true);
					stopBlink();
					break;
				}
				case Paused: {
					// On pause the play button comes back, and the blinker flashes the elapsed
					// time until stopBlink or a new state ends it.
					updatePlayControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				case Stopped: {
					// onStop sets seekBar to null, so a stop that arrives after a restart looks
					// the view up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayControls(false);
					stopBlink();
					// The title is blanked on stop, but a no-track placeholder already on screen
					// is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				default:
					break;
				}
				// Every state change redraws all rows so the adapter can move its playing or
				// paused marker; recyclerView is set in onCreate before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in the same unit as seekBar's max, which
					// refreshControls sets from getDuration; a missing extra resets to 0.
					int progress = intent.getIntExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String trackTitle = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text becomes the no-track string. When the service
				// is stopped, a real title is replaced by an empty string, unless the placeholder
				// is already showing; in that case the incoming text is displayed.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
				// An error message replaces the title; an ERROR broadcast without a message
				// changes nothing.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do nothing
		}
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither action
	 * changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Receives the results of the save, load and expand jobs that savePlaylist, loadPlaylist and
	 * expandPlaylist start on Audio531850_PlaylistManager. The resulting playlist itself is read
	 * through the manager's static getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playing check runs before the playlist field is replaced. Afterwards
				// isSameAs would compare against the loaded list instead of the one the
				// service was given. A service with no playlist yet also counts as playing, so it
				// receives the loaded list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// See what we want to keep from our existing playlist
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.PlaylistOrder shuffleMode = getShuffleModeSetting();
				// Replace the playlist with the loaded version
				Playlist loadedPlaylist = Audio531850_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// mergePlaylist sets the new list's current index to the track the service is
					// actually playing, copies the service state into it and then hands it to the
					// service.
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					// The merged list is saved at once, so the stored file carries the preference
					// modes and current index just applied.
					savePlaylist();
					// When the service was on the old list, or had none, it is pointed at the new
					// instance with startIndex reset to 0.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					// refreshControls does not restart the pause blink itself, so it is restarted
					// here when the service sits paused on this playlist.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for PLAYLIST_LOADED, without savePlaylist (expandPlaylist requests
				// SAVE_AFTER_EXPANDING from the manager) and without refreshControls. The refresh
				// spinner is stopped even if no playlist came back.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// See what we want to keep from our existing playlist
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.PlaylistOrder shuffleMode = getShuffleModeSetting();
				// Replace the playlist with the expanded version
				Playlist loadedPlaylist = Audio531850_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshMenu();
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; valueOf throws for any other
				// text. Only an expansion error affects the UI, by stopping the spinner that
				// expandPlaylist started; load and save errors are ignored.
				String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING : {
							stopRefreshMenu();
							break;
						}
						case ERROR_LOADING :
						case ERROR_SAVING : break;
						default : break;
					}
				}
			}
		}
	}

	// Cache synchronization task
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// With no playlist or no bound cache service the task does nothing and reports false.
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isEnabled();
				boolean cacheWifiOnly = CachePreferences.isWifiOnly();
				if (audioService != null) {
					// currentItem is a placeholder item unless the service is playing this
					// playlist; isCurrent is only acted on together with playingPlaylist.
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each pass, so cancel(true) from onStop ends the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A record marked downloaded is reset when caching is off
								// or its file is gone.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && cacheFileExists(cacheItem.localPath))) {
										audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									if (cacheEnabled && cacheFileExists(cacheItem.localPath)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemStatus status = cacheItem.status;
								// In wifi-only mode a QUEUED record is asked to download again,
								// for downloadable non-live items only. This does not mark the
								// list as changed.
								if (cacheWifiOnly && status == CacheItem.CacheItemStatus.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.requestDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state (for
							// example stopped) continue skips the item and leaves its record as it
							// is.
							if (playingPlaylist && isCurrent) {
								CacheItem.CacheItemStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheItemStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								audioCacheService.updateStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run. Records that are
					// already consistent hit continue and do not set changed; the rest are fixed
					// exactly as in the branch above.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && cacheFileExists(cacheItem.localPath)) {
										continue;
									}
									audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && cacheFileExists(cacheItem.localPath)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Nothing to undo on cancel; a cancelled run never reaches onPostExecute, so its result is
		 * discarded.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and the unboxing in the test
			// below cannot fail.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Dialog ID's
	protected final static int DIALOG_TRACK_INFO = 2;
	protected final static int DIALOG_GETTING_TRACK_INFO = 3;

	// App name id, -1 until read
	int appNameId = -1;

	// Track info values
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers clear it. It is
	 * saved across restarts, and onCreate uses it to choose the playlist's max load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Created by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is reset to 0 for each new result and reapplied
	 * through a posted scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, saved and restored with the instance
	 * state, and rendered by onPrepareDialog. A null or empty field hides its heading, divider and
	 * text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When a restored bundle still carries it, the lookup
	 * counts as in progress, which changes how the playlist is loaded in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. onDestroy and a cancel of the progress dialog cancel it;
	 * showTrackInfoAsync and the IOException path clear it.
	 */
	TrackInfoTask trackInfoTask;

	// Whether the playlist needs to be loaded or is pending load during startup
	private boolean playlistIsExpandable;

	// Whether auto-play is pending
	private boolean autoPlayPending;

	// Retaining instance state
	private boolean retaining;

	// Pending ringtone type and position
	private int pendingType = -1;
	private int pendingPosition = -1;

	// Stream type
	private StreamType streamType = StreamType.STREAM;

	// Playlist view and options
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null unless needRefreshAction kept the refresh item in the last menu build.
	 * updateRefreshMenu and stopRefreshMenu put a spinner on it or take it off.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
	 * refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item survives onCreateOptionsMenu. It is true only for
	 * expandable playlists and is saved across restarts.
	 */
	private boolean needRefreshAction;

	// Global variables
	private int lastRotation = -1;
	private ActiveCache activeCache;
	/**
	 * Track index from the AutoPlayTrack intent extra, with -1 meaning none. onServiceConnected or
	 * refreshList uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound is set when the playback connection comes up. serviceBinding marks a bind
	 * already requested. onStart binds only when both are false, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareActionVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting colors, replaced by applyToolbarColor in onCreate and again when the toolbar swatch
	 * is ready. textColor marks active controls and indicatorColor marks inactive shuffle and
	 * repeat.
	 */
	private int textColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * The last text passed to setTrackTitle, stored even when the view is missing. It is saved in
	 * the instance state and compared with the no-track string to decide whether a title may be
	 * replaced.
	 */
	private String statusText;

	// Broadcast receivers for the services
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	// Whether the cache service is connected
	private boolean cacheBound;

	// Connection to the service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference can yield null, which is why each use of audioService below
			// is guarded.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshControls();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// A service with no playlist, or an empty one, receives ours without starting
			// playback. A service holding the same playlist keeps its instance, and the activity
			// and adapter adopt it so both share one current index and order. A different
			// non-empty playlist is left playing.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// An explicit track from the launch intent wins over the plain pending auto-play,
				// which plays track 0. Either is used only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	// Connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Runs on every cache connection, switching the active cache file first and then
			// calling mergeAndDelete on the second file, in that order.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio531850_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// activeCache is cleared along with the flag when the cache service goes away.
			activeCache = null;
		}
	};

	// Blinker for paused indicator
	private boolean blinkOn = false;
	/**
	 * Each run flips the elapsed-time view between visible and invisible; stopBlink makes it
	 * visible again. The runnable does nothing until setCurrentTimeText has found the view.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Handler for posting track info results
	private final Handler handler = new Handler();

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		// The updater reposts itself only while the service reports playing, so the chain ends by
		// itself after a pause or stop. refreshControls starts it again. A position of -1 shows as
		// 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
					}
				}
			}
		}
	};

	// Name of the analytics event
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Clean up resources
	@Override
	protected void onDestroy() {
		// Cancels any running info lookup and stops the blinker before the activity goes away, so
		// late results find no task or item to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	// Get the parent activity classes array
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Parent activity class names come from the activity_000_classes string array resource.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Scan for parent activities
	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	// Return whether we are a detail activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// We want a toolbar
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Update toolbar and control colors
	@Override
	protected void onToolbarSwatchReady(int windowTint, int textColor) {
		// -1 means the swatch has no tint, so the controls bar keeps its background.
		// applyToolbarColor runs in both cases, and a -1 text color makes it fall back to the
		// theme.
		if (windowTint != -1) {
			this.toolbarColor = windowTint;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	// Do nothing when user leaves
	@Override
	protected void onUserLeaveHint() {
	}

	// Return the activity title for Analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio531850_activity_title);
	}

	// Return the activity type for Analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Set content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Handle restoring instance state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore system state
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Handle saving the instance
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the system state
		super.onSaveInstanceState(outState);

		// Save the track info state
		if (trackInfoItem != null) {
			// The item is stored only while a lookup is running; onCreate takes its presence as a
			// lookup still in progress.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// These keys must match the ones read back in onCreate; "LastBad7Html" in particular is
		// spelled the same in both places.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no
		// TrackInfoScrollY is written and the restore reads 0.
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

		// Copy control UI state
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Copy playlist state
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		// Copy the status text
		outState.putString("StatusText", statusText);
	}

	// Handle resume
	@Override
	protected void onResume() {
		super.onResume();
	}

	// Handle pause
	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first visible row and the playlist's state and index each time the activity
		// leaves the foreground.
		savePosition();
		retaining = false;
	}

	// Handle lazy loading
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are loaded into the contentAdLayout container here and once more in onCreate.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Handle creating view
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Create the view
		super.onCreate(savedInstanceState);

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title for the action bar
		setToolbarTitle(R.string.Audio531850_activity_title);

		// Create the music controls view
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub once per onCreate. NO_ID keeps the
		// inflated root's own id, which onToolbarSwatchReady later looks up as the controls
		// layout.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayControls toggles them constantly;
		// the other buttons only need their listener.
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
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		// Create the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that its size does not depend on the adapter's
		// contents, so data changes do not trigger a full relayout.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Load the app name id if we don't know it yet
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Visible state trackers
		boolean wasShowingTrackInfo = false;
		boolean wasRetrievingTrackInfo = false;

		// If we're restarting then check if we're still hoping to get track
		// metadata
		if (savedInstanceState != null) {
			// Check the state of the dialogs we might have been displaying
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get track info item
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasRetrievingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the status text
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once, before the service connects and
			// refreshControls replaces it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Get control UI state
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			// Get the playlist state
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Check for intent extra for automatic play
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track is honoured only on a fresh launch. After a restore it is -1, so
			// a rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// A launch from the notification returns to whatever is already playing instead of
		// starting track 0.
		autoPlayPending = savedInstanceState == null
				&& !fromNotification;

		// Set up the playlist
		if (!Audio531850_PlaylistManager.isLoadingOrExpanding(this)) {
			// If it's expandable, we're asynchronous
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio531850_track_types,
					R.array.Audio531850_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Passes a max age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day. The age
				// is 0 when track info was showing or being fetched before the restart.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo && !wasRetrievingTrackInfo ? 86400000L
						: 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once by refreshList.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				// The same folder is also set in expandPlaylist, and onPrepareDialog prefixes
				// asset paths with playlist.folder, so every place must use the same value.
				builder.folder = "Audio531850/playlist_549618_57219_531850";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio531850_track_files,
						R.array.Audio531850_track_titles,
						R.array.Audio531850_track_descriptions,
						R.array.Audio531850_track_types);
				expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				expander.order = getShuffleModeSetting();
				expander.repeatMode = getRepeatModeSetting();
				// The class name is the playlist id, which isSameAs comparisons rely on.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList(); // Build the list view
			}
		} else {
			// After a restore these flags already came from the bundle; on a fresh launch with a
			// manager job running they are computed here.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio531850_track_types,
						R.array.Audio531850_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// The spinner is restored if the running job is an expansion. Before the menu exists,
			// updateRefreshMenu only records the request in startProgressWhenReady.
			if (Audio531850_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Allow volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads if configured
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save last rotation state
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		// Set the colors
		applyToolbarColor(-1);
	}

	// Create Options menu. This inflates the menu when the user presses the menu key.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Get the menu inflater from the activity.
		MenuInflater inflater = getMenuInflater();

		// Now actually use the inflater to inflate the menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Pull Share onto the menu bar if it's visible
		if (shareActionVisible) {
			// A visible share action is pinned to the toolbar with a share icon; otherwise the
			// item is removed from the menu entirely.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If we have a playlist then set up the refresh item as appropriate
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finish creating the menu
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Handle options menu preparation
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat entries are reset from preferences each time the menu
		// opens. Any order other than SEQUENTIAL counts as shuffle on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistOrder shuffleMode = getShuffleModeSetting();
				int itemId = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// The default leaves OFF checked for any repeat mode without its own entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle options menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh: {
			// The list position is saved before the expansion starts; the manager's
			// PLAYLIST_EXPANDED reply then swaps in the rebuilt list.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// The stop command is sent by intent to the same service class as the bound instance;
		// without a bound service nothing happens, but the item still counts as handled.
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
			break;
		}
		// The repeat entries count as handled only when a playlist exists; otherwise the item
		// falls through to super.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		// Sharing
		case R.id.share: {
			String shareText = "";

			// If playing, share the now playing text
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				// If it's a stream, it may have something to
				// share
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStreamed()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null) {
				// Describe the current track of the playlist
				if (playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}

			// If we couldn't retrieve anything then we're listening to the app
			// itself
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}

			// Start the sharing activity
			Intent sendIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		// Shuffle mode
		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so after the mode changes the item also
			// goes to super, and that return value decides the result.
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		default:
			break;
		}
		// Unhandled items go to the base class; its false is passed on, and true in every other
		// case.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	// Handle clicks on the playback controls
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the local playlist to the service and asks it to start at the
				// playlist's current index, or index 0 without a playlist. Until the service is
				// bound the button does nothing.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent fireIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				fireIntent.putExtra(
						"com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				fireIntent.putExtra(
						"com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
				startService(fireIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist it steps tracks itself. Otherwise only the
			// local current index moves and the rows redraw; nothing starts playing. Without a
			// playlist, a toast explains why.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new mode
			// in a toast.
			if (getShuffleModeSetting() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			switch (getRepeatModeSetting()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	// Handle item clicks
	@Override
	public void onTrackClick(int position) {
		// Bail out if this is a bogus position
		if (position < 0) {
			// Adapters report negative positions for rows that no longer map to an item; those
			// taps are ignored.
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Build context menu for item
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. An invalid position builds no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// Set title to item name
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add menu for ringtone or notification sound
		if (ringtoneMenuEnabled && hasTelephony()) {
			// The ringtone entry also requires telephony hardware, since a phone-less device has
			// no ringtone to set.
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		// Add sharing menu item
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Handle context item selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the position
		int position = item.getItemId();

		// Bail out if this is a bogus position
		if (position == -1) {
			// An item id of -1 carries no row position, so the item goes to the base class.
			return super.onContextItemSelected(item);
		}

		// Dispatch based on the result
		switch (item.getGroupId()) {
		// Groups 1 to 6 come from onCreateTrackContextMenu. The groups from 11 up carry the same
		// position in the item id.
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Only the item is recorded here. onPrepareDialog for the progress dialog
					// starts the lookup that ends in showTrackInfoAsync.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1: // Ringtone
			if (ringtoneMenuEnabled) {
				// Setting a ringtone needs two approvals. The system write-settings grant is
				// checked first: when it is missing, the user is sent to the settings screen with
				// request code 50; when it is present, the storage permission flow runs. The group
				// number doubles as the pending type.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
				return true;
			}
			break;
		case 2: // Notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
				return true;
			}
			break;
		case 3: // Alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
				return true;
			}
			break;
		case 4: // Share
			if (shareMenuEnabled) {
				// Sharing one row uses describeTrack with the app name as fallback. A missing item
				// or playlist produces a toast instead, and the method then returns true without
				// sharing.
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String shareText = describeTrack(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(
									R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
						}
						sendIntent = new Intent(
								Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(
								Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		// Download and play wraps a play command for this row, the playlist id, the manager
		// prefix, the optional title and a nested PendingIntent that reloads the saved playlist
		// JSON. The wrapper is a PendingIntent handed to the cache service, which can fire it
		// after the download.
		case 11: // Download and play
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null
						|| !audioItem.isDownloadable()
						|| audioItem.type.isLiveStream()) {
					// Items that cannot be downloaded and live streams are skipped; the method
					// still returns true.
					break;
				}
				// Each PendingIntent gets a fresh request code from IdGenerator. Because extras
				// are not part of PendingIntent identity, reusing a code with flag 0 would return
				// an earlier PendingIntent that still carries the old extras.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent fireWithPlayback = new Intent(
						"com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY",
						null, this, AudioService.class);
				fireWithPlayback.putExtra(
						"com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX",
						position);
				fireWithPlayback.putExtra(
						"com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE",
						0);
				if (currentPlaylist != null) {
					fireWithPlayback
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID",
									currentPlaylist.id);
				}
				fireWithPlayback
						.putExtra(
								"com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX",
								Audio531850_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty()) {
					fireWithPlayback
							.putExtra(
									"com.E.L.I.lab.dev3939.andapps051.extra.TITLE",
									title);
				}
				// Build the playlist load intent to chain
				Intent fireAfterExpanding = Audio531850_PlaylistManager
						.createLoadIntent(this, "Audio531850_playlist.json");
				fireWithPlayback
						.putExtra(
								"com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent
										.getService(
												this,
												IdGenerator.next(),
												fireAfterExpanding,
												0));
				PendingIntent playIntent = PendingIntent
						.getService(
								this,
								requestCode,
								fireWithPlayback,
								0);
				// A null PendingIntent means playback cannot be scheduled, so the user gets a
				// toast and no download starts.
				if (playIntent == null) {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					return true;
				}
				// A bound cache service is called directly. Otherwise the same request is started
				// as a DOWNLOAD intent on the application context, with the play PendingIntent as
				// an extra.
				if (audioCacheService != null) {
					audioCacheService
							.download(audioItem.uri, false, true,
									playIntent);
				} else {
					Intent downloadIntent = new Intent(
							"com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",
							audioItem.uri);
					downloadIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY",
							true);
					downloadIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT",
							playIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}

		case 14: // Play
		case 15: // Play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Download without play uses the same skip rules as above, and it returns true whether or
		// not a download was requested.
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null
						|| !audioItem.isDownloadable()
						|| audioItem.type.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService
							.requestDownload(audioItem.uri);
				} else {
					Intent fireIntent = new Intent(
							"com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					fireIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",
							audioItem.uri);
					fireIntent.putExtra(
							"com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY",
							false);
					startService(fireIntent);
				}
			}
			return true;

		// Cancelling a download needs a bound cache service; without one the method still returns
		// true after the break.
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService
							.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		// Pause and stop act only when this row is the current item of the playlist the service is
		// playing; the service is first told not to resume by itself.
		case 16: // Pause
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent fireIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(fireIntent);
					return true;
				}
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent fireIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(fireIntent);
					return true;
				}
			}
			break;
		case 18: // Complete
			// Marking an item complete sets its cached progress to 0, and for the current item
			// also seeks the service to 0. Rows are redrawn only if one of these updates ran.
			if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// Update service position
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19: // Delete
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deleting goes through the bound cache service when one exists, and otherwise
					// through a DELETE intent started on the application context.
					if (audioCacheService != null) {
						audioCacheService
								.deleteCache(audioItem.uri);
						return true;
					} else {
						Intent fireIntent = new Intent(
								"com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						fireIntent.putExtra(
								"com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",
								audioItem.uri);
						startService(fireIntent);
						return true;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	// Dialog builder for auxiliary dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// refreshes them on each show. The track info view is kept in a field so it can be filled
		// and its scroll position saved.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
			// next request builds a new one. When no task is running, the cancel only closes it.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// Dialog preparation/refresh
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each metadata row (artist, album, year, Shoutcast, description) has a heading, a
			// divider line and a text view. All three are shown when the field is non-empty and
			// set to GONE otherwise. The title falls back to the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				View heading;
				View textView;
				View text;
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// showTrackInfo sets artist, album and year to empty strings, so after a lookup
				// that goes through it these three rows are hidden.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				textView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text).setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				textView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text).setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				textView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text).setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text).setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				textView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						((TextView) text).setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Queue scrolling for later, since the view isn't
						// laid-out yet
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY is 0 for a fresh result and the saved
									// offset after a restore.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Live streams get a metadata task, unless their uri equals lastBadHtml, in which case
			// empty info is shown directly. Asset items are read through a file descriptor, and
			// all other items go to ChannelInfoTask with their uri. Every path sets trackInfoTask
			// so a cancel can reach it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataLoadTask task = new MetadataLoadTask(
								new Audio531850TrackLoadCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoAsync(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback callback = new Audio531850TrackLookupCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// An asset path is the playlist folder, a slash and the item uri; with
							// folder "F" and uri "a.mp3" that is "F/a.mp3". A null or empty folder
							// uses the uri alone.
							String folder = playlist.folder;
							String location = folder != null && !"".equals(folder)
									? folder + "/" + item.uri
									: item.uri;
							task.execute(getAssets().openFd(location));
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable for the item is posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio531850TrackInfoFallback(this, item));
							}
						}
					} else {
						ChannelInfoTask task = new ChannelInfoTask(
								callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// Nothing to fetch, for example after a restore without an item, so the progress
				// dialog is removed and the user told that no info could be had.
				if (handler != null) {
					handler.post(new Audio531850TrackInfoErrorToast(this));
				}
			}
			break;
		default:
			break;
		}
	}

	// Handle permission results
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// See if this is one of our requests
		switch (requestCode) {
		// The request codes equal the pending type (1, 2 or 3) passed by
		// setRingtoneWithPermission. On grant, the pending position is set as the matching
		// ringtone type. After any result the pending request is cleared.
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	// Handle activity result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handle restart
	@Override
	protected void onRestart() {
		// When returning to an expandable playlist, the manager's last status picks the next step:
		// a finished expansion is re-run, and a saved list is reloaded with a one-day max age.
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio531850_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	// Handle start
	@Override
	protected void onStart() {
		super.onStart();

		// Read the stream type preference
		streamType = PodcastPreferences.getStreamType(this);

		// Bind to the playback service if necessary
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so another onStart or playTrack does not
			// bind twice. BIND_AUTO_CREATE creates the service if it is not running.
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.E.L.I.lab.dev3939.andapps051.audio.action.START",
							null,
							this,
							AudioService.class);
			serviceIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register for service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
			serviceFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
			serviceFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		// Register for set ringtone broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}

		// Refresh the controls
		refreshControls();
	}

	// Handle stop
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy
		if (playlistIsExpandable
				&& !Audio531850_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// If a cache sync task is running then cancel it
		if (cacheSyncTask != null) {
			// Cancelling with interruption lets the loop in CacheSyncTask stop at its next
			// isCancelled check.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the service
		if (serviceBound || serviceBinding) {
			// unbindService is called whenever a bind was requested, even if it never connected,
			// and both flags are reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister from service broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from ringtone broadcasts
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister from playlist manager broadcasts
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear out the status text view
		trackTitleView = null;
		seekBar = null;

		// Wrap up
		stopRefreshMenu();
	}

	// Handle custom retain action
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Update running progress indicator for expansion
	private void updateRefreshMenu() {
		// With the menu item present, a ProgressBar replaces its icon. Without it, the request is
		// remembered until onCreateOptionsMenu finds the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Stop running progress indicator for expansion
	private void stopRefreshMenu() {
		// This also drops any request not yet applied, so a later menu build does not start a
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	// Query whether we're playing the playlist
	private boolean isPlayingPlaylist() {
		// The "same playlist" test used throughout the activity; it is false without a service or
		// playlist and otherwise delegates to Playlist.isSameAs.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewHtml(String html) {
		// A null uri counts as not new, so such a live stream gets empty info instead of a
		// metadata task.
		return html != null && !html.equals(lastBadHtml);
	}

	// Whether the cached file exists
	private boolean cacheFileExists(String fileName) {
		// A file counts only when the cache service is bound, the name is non-empty and the path
		// it resolves to exists on disk.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	// Ringtone support
	private boolean hasTelephony() {
		// Without a TelephonyManager the device is assumed to have telephony; otherwise any phone
		// type except NONE counts.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	// Handler for set ringtone confirmation
	private void requestWriteSettings(final int type, final int position) {
		// The pending request is stored before the dialog appears. OK opens the system
		// write-settings screen for this package with request code 50. Cancel, any other button or
		// dismissing the dialog clears the request.
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingType = -1;
							pendingPosition = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.E.L.I.lab.dev3939.andapps051"));
							startActivityForResult(intent, 50);
							break;
						}

						default: {
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Before Android M (API 23) the grant did not exist, so writing settings is always allowed
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * This step needs WRITE_EXTERNAL_STORAGE. When it is missing, a rationale dialog or a direct
	 * request is shown, using the type as request code, and onRequestPermissionsResult continues.
	 * When it is already granted, types 1 to 3 map to RINGTONE, NOTIFICATION and ALARM and the
	 * pending request is cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		// Ask the user for permission to write external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Let's see if we should show a rationale then show it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingType = -1;
									pendingPosition = -1;
									break;
								}

								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat
											.requestPermissions(
													Audio531850.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									break;
								}

								default: {
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No need to show a rationale, so just request permission
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
				return;
			}

			// We already have permission so go right on ahead
		} else {
			switch (type) {
			case 1: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks run in order: mounted external storage, a valid item, not a live stream and telephony
	 * for a ringtone. Each failure shows a toast and stops. On success, SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		// Make sure media card is mounted
		if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the audio item
		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(position)) {
				audioItem = this.playlist.getItem(position);
			}
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Make sure we're not trying to set a streaming track
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(
						this,
						getString(
								R.string.unable_to_set_live_stream,
								getRingtoneLabel(type)),
						Toast.LENGTH_LONG
						).show();
				return;
			}

			// Make sure we're not trying to set a ringtone on a phoneless device
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG
						).show();
				return;
			}

			// Launch the set ringtone service
			Intent fireIntent = new Intent(this,
					SetRingtoneService.class);
			fireIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM",
					audioItem);
			fireIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			fireIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE",
					type);
			startService(fireIntent);
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used above have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM :
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE :
				labelId = R.string.ringtone;
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	// Description for sharing
	private String describeTrack(AudioItem item) {
		// Set up the item string
		String trackInfo = "";
		// With a title, the extras are appended in brackets in the order album, artist, year,
		// separated by ", ". Title "T", album "A" and year "Y" give "T (A, Y)"; artist "R" alone
		// gives "T (R)". A streamed item adds a space and its uri. Without a title only the uri is
		// used. The result is always wrapped in the listening_to string.
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					trackInfo = trackTitle + " (";
					if (haveAlbum) {
						trackInfo += trackAlbum;
						if (haveArtist) {
							trackInfo += ", " + trackArtist;
						}
						if (haveYear) {
							trackInfo += ", " + trackYear;
						}
					} else if (haveArtist) {
						trackInfo += trackArtist;
						if (haveYear) {
							trackInfo += ", " + trackYear;
						}
					} else if (haveYear) {
						trackInfo += trackYear;
					}
					trackInfo += ")";
				} else {
					trackInfo = trackTitle;
				}
				if (item.isStreamed()) {
					trackInfo += (trackInfo.length() > 0 ? " " : "") + item.uri;
				}
			} else {
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		trackInfo = getString(R.string.listening_to, trackInfo);

		// All done
		return trackInfo;
	}

	// Save the playlist
	private void savePlaylist() {
		// The playlist is passed to the manager through its static slot before the SAVE intent
		// starts; the reply arrives as PLAYLIST_SAVED or ERROR.
		Intent fireIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.action.SAVE",
				null, this, Audio531850_PlaylistManager.class);
		fireIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
				"Audio531850_playlist.json");
		Audio531850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(fireIntent);
	}

	// Load the playlist
	private void loadPlaylist(long maxUpdateAgeMillis) {
		// The manager reads the JSON file and replies with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
		// ERROR; the max age goes with the request.
		Intent fireIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.action.LOAD", null, this, Audio531850_PlaylistManager.class);
		fireIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
				"Audio531850_playlist.json");
		fireIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS", maxUpdateAgeMillis);
		startService(fireIntent);
	}

	// Expand the list
	private void expandPlaylist() {
		// Start the expansion intent
		Intent fireIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio531850_PlaylistManager.class);

		// Create the expander
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio531850/playlist_549618_57219_531850";
		builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		builder.order = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.id = getClass().getName();
		Audio531850_PlaylistManager.setCurrentPlaylist(builder.build());

		// Expand the list using the expanded sources
		fireIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio531850_track_files);
		fireIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio531850_track_titles);
		fireIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio531850_track_descriptions);
		fireIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio531850_track_types);
		fireIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
				"Audio531850_playlist.json");
		fireIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(fireIntent);
		updateRefreshMenu();
	}

	// Refresh the list
	private void refreshList() {
		// The adapter is created on first use and later only given the new playlist. The saved
		// first row is then restored from the activity's own preferences.
		if (recyclerView == null) {
			return;
		}

		// Start the adapter
		if (recyclerView.getAdapter() == null) {
			// Create and set an adapter for the RecyclerView.
			RecyclerView.Adapter adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio531850);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// See if we want to do auto-play
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Save our position
	private void savePosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
		// playback state name and current index. commit writes synchronously.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Shuffle and repeat are stored in this shared file, separate from getPreferences, which
	 * savePosition and refreshList use for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps051.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting() {
		// Initialize default
		Playlist.RepeatMode repeatMode = null;

		// Get the settings
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf returns a constant or throws, so the fallbacks below apply only when no
			// preferences object is available. They try the playlist, then the service, then OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}

		// Compute secondary defaults if required
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		// All done
		return repeatMode;
	}

	private Playlist.PlaylistOrder getShuffleModeSetting() {
		// Initialize default
		Playlist.PlaylistOrder playlistMode = null;

		// Get the settings
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as the repeat setting: the stored name, defaulting to SEQUENTIAL, with
			// the playlist, the service and SEQUENTIAL as fallbacks when there is no preferences
			// object.
			playlistMode = Playlist.PlaylistOrder.valueOf(prefs
					.getString("PLAYLIST_MODE",
							Playlist.PlaylistOrder.SEQUENTIAL
									.name()));
		}

		// Compute secondary defaults if required
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.order;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		// All done
		return playlistMode;
	}

	// Fill in the track info values
	private void showTrackInfo(AudioItem item, ShoutcastInfo info) {

		// Extract additional information if we have any
		if (info != null && info != ShoutcastInfo.empty()) {
			// Set up format strings
			String nl = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title
					+ nl + nl + info.getSongTitle())
					: item.title;
			trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ nl
					+ getString(
							R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
					+ nl
					+ getString(
							R.string.metadata_peak_listeners,
							info.peakListeners)
					+ nl
					+ getString(
							R.string.metadata_max_listeners,
							info.maxListeners)
					+ nl
					+ getString(
							R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Initialize the rest of the infos
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The lookup state is cleared at once so a cancel or restore no longer sees a running lookup.
	 * The UI work is posted to the main-thread handler: remove the progress dialog, fill the
	 * fields, reset the scroll and show the info dialog.
	 */
	void showTrackInfoAsync(final AudioItem item,
			final ShoutcastInfo info) {
		// Clear the handler variables
		trackInfoTask = null;
		trackInfoItem = null;

		// Only bother if we have a handler
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	// Refresh the playback controls
	private void refreshControls() {
		// Looks the seek bar up again each time. When this playlist is not the one playing,
		// everything is reset to the no-track state. Otherwise the bar's max becomes the duration
		// once the service is prepared, a -1 position or duration shows as 0:00, and
		// progressUpdater starts if the service is playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Update buttons as appropriate
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces only a missing view, a missing title or the
					// no-track placeholder, so an error or status message already on screen is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTimeText(TimeFormatter.format(progress));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every refresh. It seeks only for user drags
				// while this playlist is playing, and changes made from code (fromTouch false) are
				// ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress,
							boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// Do nothing
					}
				});
				updatePlayControls(audioService.isPlaying());
			}
		}
	}

	private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			// SEQUENTIAL shows the shuffle icon in the dimmer indicator color; SHUFFLE keeps the
			// current drawable and tints it with the active text color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(
						indicatorColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				ib.setColorFilter(
						textColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(
						indicatorColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String announcement) {
		// The local list is reshuffled when shuffle is turned on. The service list is reshuffled
		// only when its order differs from the local one, so a list the two share (or one already
		// matching) is not shuffled twice. The mode is then stored and announced.
		if (playlist != null) {
			playlist.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.order = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, and
			// ALL_TRACKS the plain icon, both tinted with the active text color.
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(
						indicatorColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(
						textColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter((ThemeUtils.getAttrColor(this, R.attr.colorPrimary)));
				iv.setColorFilter(
						textColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(
						indicatorColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to the service first, then to the local playlist, the indicator and the
	 * preferences; a null or empty announcement shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// Update visible play controls
	private void updatePlayControls(boolean isPlaying) {
		// Adjust visibility of play buttons as appropriate
		boolean isCurrentTrackPlaying = isPlaying && isPlayingPlaylist();

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// Set track title text view
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// placeholder comparisons always see the last title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Set total time text view
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Set current time text view
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Set colors
	private void applyToolbarColor(int textColor) {
		// A -1 text color means "use the toolbar theme"; without a theme id the previous color
		// stays. The indicator color is the theme's secondary text color, derived from the text
		// color. Transport buttons and texts get the text color, and the shuffle and repeat
		// indicators get the indicator color.
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, themeId));
			}
		} else {
			this.textColor = textColor;
		}
		indicatorColor = this.textColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
					themeId), this.textColor);
		}

		// Play
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Pause
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Status
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		// Elapsed time
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		// Previous
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Next
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Shuffle
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Repeat
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Total time
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
	}

	// Play the track at a position
	private void playTrack(int position) {
		// The current index is moved first, but the item is read from the adapter, so without an
		// adapter or a service nothing plays. The service receives the playlist without
		// auto-resume and then a play intent for the position. An unbound service is bound with
		// the same intent; a bound one is refreshed directly.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position)
				: null;
		if (audioItem != null && audioService != null) {
			// Refresh list
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);

			// Start the service
			Intent fireIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			fireIntent.putExtra(
					"com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX",
					position);
			startService(fireIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(fireIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * When the service's playlist neither matches the activity's playlist nor has the same
	 * identity, the method returns and the service keeps its list. Otherwise the new list's
	 * current index follows the track the service is really playing, found by item and then by
	 * uri, and is set only when valid. The service state is copied in and the service receives the
	 * list.
	 */
	private void mergePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.syncState();
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSameAs(list)) {
						return;
					}
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrackIndex = list
									.indexOf(currentTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = list
										.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (list.isValidIndex(currentTrackIndex)) {
						list.setCurrentIndex(currentTrackIndex);
					}
				}
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	// Update the toast display
	private void showToast(String text) {
		// One Toast is reused so rapid announcements replace each other's text instead of
		// queueing; empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Stop blinking playback indicator
	private void stopBlink() {
		// Once the blinker stops, the elapsed time is forced back to visible, since blinking may
		// have left it invisible. Nothing happens before the time view has been found.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
