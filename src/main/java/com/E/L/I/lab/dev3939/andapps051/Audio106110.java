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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as the click listener for the control buttons and as the adapter's listener for row taps
 * and per-row context menus, so every user action on the list or the controls comes back into this
 * activity.
 */
public class Audio106110 extends AndromoActivity
	implements View.OnClickListener,PlaylistAdapter.OnTrackClickListener,PlaylistAdapter.ItemMenuListener {
	/* ********************************************************************************************
	 * Member data
	 * ********************************************************************************************
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Both PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the list the manager left in its static
		 * current-playlist slot, but keep the repeat and shuffle modes from this activity's
		 * preferences, so a reloaded or refreshed list never resets the user's choice.
		 */
		@Override
		public void onReceive(Context ctxt,Intent updateIntent) {
			String action = updateIntent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tests the service against
				// the old list: true when the service holds no list or holds the one being
				// replaced, and only then is the new list handed over below.
				boolean changingPlaylist = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes are read from preferences before the field changes; getRepeatMode and
				// getShuffleMode fall back to the list's own fields only when there are no
				// preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				// Null when the manager has no list; then nothing changes and the old list stays
				// on screen.
				Playlist loadedPlaylist = Audio106110_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// syncPlaylist runs before the adapter refresh so that, when the service
					// already holds the same list, the new list's current index points at the
					// track being played.
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded list is written back at once, so the saved copy carries the modes
					// just applied.
					savePlaylist();

					if (changingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Redraws the seek bar, times, title and buttons for the newly adopted list.
					refreshPlaybackUi();

					// A paused track in this list makes the elapsed time blink again after the UI
					// refresh.
					if (audioService != null && isPlayingCurrentPlaylist() && 
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, for instance one older than the max age passed to
				// loadPlaylist, so the list is rebuilt from the resource arrays; expandPlaylist
				// also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded list, except that nothing is saved here because
				// expandPlaylist asks the manager to save after expanding, and the playback
				// controls are not redrawn.
				boolean changingPlaylist = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio106110_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (changingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden whether or not an expanded list arrived.
				hideRefreshIcon();
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for any other string.
				String playlistStatusString = updateIntent.getStringExtra(
					"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");

				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

					// Only an expand error needs handling, since expandPlaylist is the only call
					// that shows the refresh spinner; load and save errors leave the screen as it
					// is.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
						{
							hideRefreshIcon();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts into the controls: state changes toggle play and pause
		 * and the time blink, position updates move the seek bar, and text changes update the
		 * title line.
		 */
		@Override
		public void onReceive(Context ctxt,Intent updateIntent) {
			String action = updateIntent.getAction();

			// Broadcasts arriving while the service holds a different playlist, or isn't bound,
			// are dropped, so these controls never show another list's playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must be a PlaybackState name, since valueOf below rejects
				// anything else.
				String stateStr = updateIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");

				updateIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE",0);

				// Playing refreshes everything and stops the blink; Paused shows the play button
				// and starts the blink; Preparing shows the title and rewinds the bar and time to
				// 0:00 before audio starts; Stopped clears the progress.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped:
					{
						resetPlaybackProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is blanked only when it shows something other than the
						// no-track text, so that text is never replaced by an empty line.
						if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
				}

				// Rows are rebound after every state change so the list redraws the current
				// track's state; playlistRecycler is assigned in onCreate, before onStart
				// registers this receiver.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum, which
				// refreshPlaybackUi sets from getDuration, so it maps straight onto progress.
				if (seekBar != null) {
					int position = updateIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION",0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = updateIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to the no-track string.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Don't replace the message saying the service has stopped with a track
					// name.
					if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped && 
						statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				
				setTrackTitle(nowPlaying);
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String errorMsg = updateIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are received but need no handling in this activity.
		 */
		@Override
		public void onReceive(Context ctxt,Intent updateIntent) {
			String action = updateIntent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here
			} else if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast it gets.
		 */
		@Override
		public void onReceive(Context ctxt,Intent updateIntent) {
			// Nothing to do here
		}
	}

	// This handles syncing the playlist and cache in a background thread.
	final class CacheSyncTask extends AsyncTask {
		/*
		 * Member data
		 */
 		Audio106110 activity;

 		/*
 		 * Public methods -- AsyncTask implementation
 		 */
		@Override
		protected final void onCancelled() {
			// Nothing to do here
		}

 		/**
 		 * Runs off the UI thread and walks every playlist track, matching each cache entry with
 		 * the file on disk and, while the service is bound, with what the service is playing; it
 		 * returns whether any entry changed so onPostExecute redraws the list once. The loop tests
 		 * isCancelled on each track, so cancelling in onStop ends the walk early.
 		 */
 		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Cache preferences are read once per run, so a change made during the walk only
				// applies to the next run.
				boolean cacheEnabled = CachePreferences.isEnabled();
				boolean cacheWifiOnly = CachePreferences.isWifiOnly();

				// Normal sync
				if (activity.audioService != null) {
					// The service's current item only counts when the service holds this same
					// list; otherwise the empty item is compared, so no track here is treated as
					// current.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingTrack = (playingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numTracks = activity.playlist.size();

					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem selectedTrack = activity.playlist.getItem(i);

						if (selectedTrack != null) {
							String uri = selectedTrack.uri;
							boolean isCurrent = selectedTrack.isSameItem(playingTrack);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									// A downloaded item only stays so if the local file is verified
									if (!(cacheEnabled && activity.hasLocalFile(cacheItem.localPath))) {
										activity.audioCacheService.setDownloaded(uri,false);
										changed = true;
									}
								} else {
									// Status says DOWNLOADED while the downloaded flag is false:
									// the flag is set again when caching is on and the file
									// exists, else the status drops to NONE. Example: caching off
									// gives fileOk false, so the entry is reset to NONE; both
									// outcomes count as a change.
									if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
										boolean fileOk = false;

										if (cacheEnabled) {
											fileOk = activity.hasLocalFile(cacheItem.localPath);
										}

										if (fileOk) {
											activity.audioCacheService.setDownloaded(uri,true);
										} else {
											// We no longer have the file
											activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.NONE);
										}

										changed = true;
									}
								}

								// cacheState comes from the cacheItem read before the updates
								// above.
								CacheItem.CacheItemStatus cacheState = cacheItem.status;

								// In wifi-only mode a queued track is requested again when it is
								// downloadable and not a live stream; otherwise a track marked
								// PLAYING or STREAMING that the service is not playing from this
								// list is set back to STOPPED.
								if (cacheWifiOnly && cacheState == CacheItem.CacheItemStatus.QUEUED) {
									if (selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(selectedTrack.uri);
									}
								} else {
									if (cacheState == CacheItem.CacheItemStatus.PLAYING || 
										cacheState == CacheItem.CacheItemStatus.STREAMING) {
										if (!playingPlaylist || !isCurrent) {
											activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other service
							// state the track is skipped and changed is left as it was.
							if (playingPlaylist && isCurrent) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.STREAMING);
									} else {
										activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.PAUSED);
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				} else {
					// For some minor speedup when the service isn't
					// actually running
					int numTracks = activity.playlist.size();

					// Same file checks as the branch above, but no status is taken from the
					// player.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem selectedTrack = activity.playlist.getItem(i);

						if (selectedTrack != null) {
							String uri = selectedTrack.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									boolean fileOk = false;

									if (cacheEnabled) {
										// Check if we have a local file for this URI
										fileOk = activity.hasLocalFile(cacheItem.localPath);
									}

									if (!fileOk) {
										activity.audioCacheService.setDownloaded(uri,false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
										boolean fileOk = false;

										if (cacheEnabled) {
											fileOk = activity.hasLocalFile(cacheItem.localPath);
										}

										if (fileOk) {
											activity.audioCacheService.setDownloaded(uri,true);
										} else {
											// We no longer have the file
											activity.audioCacheService.updateStatus(uri,CacheItem.CacheItemStatus.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// There are items in the playlist but there's no
				// cache service
			}

			// Boxed so the untyped AsyncTask can hand the flag to onPostExecute, which unboxes it.
			return new Boolean(changed);
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the walk finished uncancelled and
		 * changed at least one entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed) {
				if (activity.playlistRecycler != null) {
					RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Shows the dialog with only the item's own title and description. Unlike TrackInfoDialogCallback,
	 * it clears the pending item before the fields are filled.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		private final Audio106110 activity;
		private final AudioItem item;
	
		ShowTrackInfoRunnable (Audio106110 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		/**
		 * Posted from onPrepareDialog when the asset can't be opened. trackInfoScrollY goes back
		 * to 0 so the new text starts at the top, and showingTrackInfo must be true before
		 * showDialog, because onPrepareDialog fills the info dialog only while it is set.
		 */
		@Override
		public final void run() {
			this.activity.removeDialog (TRACK_INFO_PROGRESS_DIALOG_ID);
			this.activity.currentTask = null;
			this.activity.pendingItem = null;
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.trackInfoScrollY = 0;
			this.activity.showingTrackInfo = true;
			this.activity.showDialog (TRACK_INFO_DIALOG_ID);
		}
	}

	final class TrackInfoErrorRunnable implements Runnable {
		private final Audio106110 activity;
	
		TrackInfoErrorRunnable (Audio106110 activity) {
			this.activity = activity;
		}
	
		/**
		 * Posted when the progress dialog is prepared without a pending item: the spinner goes
		 * away and a long toast reports that no track info could be fetched.
		 */
		@Override
		public final void run() {
			this.activity.removeDialog (TRACK_INFO_PROGRESS_DIALOG_ID);
			Toast.makeText (this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Saved instance state keys
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a renamed key no
	 * longer finds the values saved under the old one.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Holds pendingItem as a parcelable while a track info load is running.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_PLAYBACK_STATUS = "StatusText";
	private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/*
	 * Protected data
	 */
	protected RecyclerView playlistRecycler;
	/**
	 * Used both to find the first fully visible row when saving the list position and to scroll
	 * back to it in refreshPlaylistAdapter.
	 */
	protected LinearLayoutManager layoutManager;

	/*
	 * Private data
	 */
	private final static int ACTIVITY_SAVE_PERMISSION_REQUEST = 50;
	/**
	 * Sound types sent to SetRingtoneService and turned into names by soundTypeName, which throws
	 * for any other value.
	 */
	private final static int RINGTONE_TYPE = 1;
	private final static int NOTIFICATION_SOUND_TYPE = 2;
	private final static int ALARM_SOUND_TYPE = 4;

	// Context menu groups; the first three also serve as permission request codes.
	private final static int AUDIO_CONTEXT_RINGTONE = 1;
	private final static int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
	private final static int AUDIO_CONTEXT_ALARM_SOUND = 3;
	private final static int AUDIO_CONTEXT_SHARE = 4;
	/**
	 * Each context menu item carries one of these as its group id, and onContextItemSelected
	 * dispatches on it.
	 */
	private final static int AUDIO_CONTEXT_TRACK_INFO = 6;
	private final static int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private final static int AUDIO_CONTEXT_DOWNLOAD = 12;
	private final static int AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
	private final static int AUDIO_CONTEXT_PLAY = 14;
	private final static int AUDIO_CONTEXT_PLAY_NO_DOWNLOAD = 15;
	private final static int AUDIO_CONTEXT_PAUSE = 16;
	private final static int AUDIO_CONTEXT_STOP = 17;
	private final static int AUDIO_CONTEXT_RESET_POSITION = 18;
	private final static int AUDIO_CONTEXT_DELETE_DOWNLOAD = 19;

	// Are we getting the data for a pending track to show in track info?
	AudioItem pendingItem;
	/**
	 * The running track info task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared once a result is shown.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI that hasChangedHtml compares against; a live stream with this URI skips the metadata
	 * load. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation read in onCreate; stays -1 when no display was available.
	 */
	private int lastRotation = -1;

	/**
	 * All three receivers are registered through it in onStart and removed in onStop, so these
	 * broadcasts stay inside the app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneSetReceiver;

	/**
	 * The list on screen; onServiceConnected may replace it with the service's own instance, after
	 * which both share one object.
	 */
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamType streamMode = StreamType.STREAM;

	private boolean cacheBound;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; callers check it for null because it
	 * stays null until the bind completes.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBinding marks a bindService call in progress so onStart doesn't bind twice; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private ActiveCache cacheListener;
	/**
	 * Background cache sync; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The ringtone, notification and alarm entries are added to the context menu and acted on only
	 * while their flag is true; sharing is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is shown as an action or
	 * removed.
	 */
	private boolean shareMenuShown = true;
	
	/**
	 * -1 until onCreate looks up the app name resource.
	 */
	int appNameId = -1;
	private int toolbarColor;

	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * Row to auto-play from the launch intent; -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only for a fresh launch not started from the notification; it asks for track 0 to
	 * auto-play once both the list and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Remember which sound action and row wait for a permission screen or dialog; -1 means nothing
	 * pending, and every path that finishes or refuses resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * One toast reused by showToast, so repeated mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Refresh action from the options menu, or null when the menu has none or isn't created yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Tint for active controls, replaced by applyToolbarTheme from the theme or the toolbar
	 * swatch; inactiveColor is the tint of shuffle and repeat when they are off.
	 */
	private int defaultColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing and saved in the
	 * instance state.
	 */
	private String statusText;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * shows the spinner then.
	 */
	private boolean progressWhenReady;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/* ********************************************************************************************
	 * Public methods
	 * ********************************************************************************************
	 */
		
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio106110_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio106110.themeHelper.check(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: with the permission now granted, the remembered
	 * sound action goes on to the storage permission step; without it the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch (requestCode) {
			case ACTIVITY_SAVE_PERMISSION_REQUEST:
			{
				if (canWriteSettings()) {
					// Repeat the original request now that settings may be written.
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRequestCode,pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons by view id; play, pause and stop do nothing until the service is
	 * bound.
	 */
	@Override
	public void onClick(View v) {
		Intent serviceIntent;
		int id;

		if (v == null) {
			return;
		}

		id = v.getId();

		if (id == R.id.play) {
			// Start the audio service.
			if (audioService != null) {
				// The whole on-screen list goes to the service, and playback starts at its current
				// index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				serviceIntent = new Intent(audioService.getPlayAction(),null,
					this,audioService.getClass());
				serviceIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX,
					playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE,0);

				startService(serviceIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it steps back itself; otherwise only the on-screen
			// cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
			} 
		} else if (id == R.id.next) {
			// Like prev, but the local cursor advances with the MANUAL reason.
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,R.string.error_no_playlist,
						Toast.LENGTH_LONG);
					toast.show();
				}
			} 
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE as read from preferences, not from the list.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode) {
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items carry the action as group id and the playlist index as item id, as
		// onCreateTrackContextMenu adds them.
		int itemId = item.getItemId();

		// -1 means the item was not added with a row index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			// Sets pendingItem and shows the progress dialog; onPrepareDialog then reads
			// pendingItem and starts the matching background load.
			case AUDIO_CONTEXT_TRACK_INFO:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			}

			// Setting a sound needs two grants in order: writing system settings, then external
			// storage. With settings already writable the storage step runs at once; otherwise the
			// settings screen opens and onActivityResult resumes the chain.
			case AUDIO_CONTEXT_RINGTONE:
			{
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_CONTEXT_RINGTONE,itemId);
					} else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_RINGTONE,itemId);
					}
				}
				break;
			}

			case AUDIO_CONTEXT_NOTIFICATION_SOUND:
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_CONTEXT_NOTIFICATION_SOUND,itemId);
					} else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_NOTIFICATION_SOUND,itemId);
					}
				}
				break;
			}

			case AUDIO_CONTEXT_ALARM_SOUND:
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(AUDIO_CONTEXT_ALARM_SOUND,itemId);
					} else {
						requestWriteSettingsPermission(AUDIO_CONTEXT_ALARM_SOUND,itemId);
					}
				}
				break;
			}

			// Shares the row's track text as plain text; with no list, or no item at that row, a
			// toast explains why nothing is shared.
			case AUDIO_CONTEXT_SHARE:
			{
				if (shareAllowed) {
					Intent shareIntent = null;
					int errorId = -1;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);

						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
				
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,AppInfo.getAppName(this,appNameId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,nowPlaying);
						} else {
							errorId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorId = R.string.error_no_playlist;
					}

					if (errorId != -1) {
						Toast.makeText(this,errorId,Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			}

			// The play intent is wrapped in a PendingIntent carrying the row index, playlist id,
			// manager prefix, title and a second PendingIntent that reloads the saved list, and
			// the cache service is given it to fire after the download. Each PendingIntent gets
			// its own request code from IdGenerator.
			case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null && selectedItem.isDownloadable() && 
						!selectedItem.type.isLiveStream()) {
						// The track gets played as soon as it's loaded into the cache.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String track = selectedItem.title;

						Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY",
							null,this,AudioService.class);

						intent.putExtra(AUDIO_EXTRA_TRACK_INDEX,itemId);
						intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE,0);

						if (currentPlaylist != null) {
							intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID",currentPlaylist.id);
						}

						intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX",
							Audio106110_PlaylistManager.getActionPrefix());

						if (track != null && !track.isEmpty()) {
							intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE",track);
						}
						Intent loadIntent = Audio106110_PlaylistManager.buildLoadIntent(this,PLAYLIST_FILENAME);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));

						PendingIntent pendingIntent = PendingIntent.getService(this,requestCode,intent,0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts the cache service with the same
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri,
									false,true,pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
									null,getApplicationContext(),
									AudioCacheService.class);

								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",
									selectedItem.uri);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT",
									pendingIntent);

								startService(downloadIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast errorToast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
							errorToast.show();
						}
					}
				}

				break;
			}

			// Same two routes as download-and-play, but without an autoplay intent; live streams
			// and tracks that are not downloadable are skipped.
			case AUDIO_CONTEXT_DOWNLOAD:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null && selectedItem.isDownloadable() && 
						!selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
								null,getApplicationContext(),AudioCacheService.class);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",
								selectedItem.uri);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY",
								false);

							startService(downloadIntent);
						}
					}
				}

				break;
			}

			case AUDIO_CONTEXT_CANCEL_DOWNLOAD:
			{
				// Cancelling works only through a bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;
			}

			// Both play groups start the row the same way.
			case AUDIO_CONTEXT_PLAY:
			case AUDIO_CONTEXT_PLAY_NO_DOWNLOAD:
			{
				playTrack(itemId);

				analyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case AUDIO_CONTEXT_PAUSE:
			{
				// Acts only when the row is the current track of the list the service holds;
				// playWhenReady is cleared before the pause intent is sent.
				if (audioService != null && playlist != null && 
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,
						audioService.getClass());
					startService(pauseIntent);
				}

				break;
			}

			case AUDIO_CONTEXT_STOP:
			{
				if (audioService != null && playlist != null && 
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),null,this,
						audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			case AUDIO_CONTEXT_RESET_POSITION:
			{
				// The current track of the service's list is also sought to 0 in the player; any
				// other row only has its stored progress zeroed, and only while the cache service
				// is bound. Rows are redrawn only when something changed.
				boolean refreshAdapter = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// The current track is rewound in the player as well.
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(itemId),0);
						}

						refreshAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(itemId),0);
						refreshAdapter = true;
					}

					if (refreshAdapter) {
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case AUDIO_CONTEXT_DELETE_DOWNLOAD:
			{
				// Deletes the row's cached file through the bound cache service, or with a DELETE
				// intent when it isn't bound.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE",
								null,getApplicationContext(),AudioCacheService.class);
							deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI",selectedItem.uri);

							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then either
	 * builds the playlist at once or asks the manager for it; binding to the service waits until
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio106110_activity_title);

		boolean fromNotification = false;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// With NO_ID as inflated id the inflated view keeps the id from its own layout; a null
			// result hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet, and a layout without one is skipped.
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

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		// The adapter is attached later, by refreshPlaylistAdapter.
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean wasShowingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = 
				savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// An open or loading track info dialog sets wasShowingTrackInfo, which selects the 0
			// max age for loadPlaylist below.
			wasShowingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY,0);

			// The saved status line is shown again before the service reconnects.
			statusText = savedInstanceState.getString(STATE_PLAYBACK_STATUS);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = 
				savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY,false);

			needRefreshAction = 
				savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION,false);

			playlistExpandable = 
				savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE,false);
		}

		// A fresh launch may auto-play a track; a launch from the
		// notification must not.
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh launch, never after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK,-1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification",false);
		}

		autoPlayPending = (savedInstanceState != null || fromNotification)? false: true;

		// While the manager is idle, an expandable list is loaded from the saved file and a plain
		// one is built here from the resource arrays; while it is busy, its broadcast delivers the
		// list instead.
		if (!Audio106110_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio106110_track_types,
				R.array.Audio106110_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist is only accepted regardless of age while
				// track info is being shown or loaded.
				loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ? 0 : 
					PLAYLIST_MAX_AGE_MS);
			} else {
				// The list is built synchronously from the track files, titles, descriptions and
				// types arrays, saves itself automatically and takes the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.folder = PLAYLIST_FOLDER;
				expander = expander.fromResources(this,R.array.Audio106110_track_files,
					R.array.Audio106110_track_titles,
					R.array.Audio106110_track_descriptions,
					R.array.Audio106110_track_types);

				expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				expander.order = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio106110_track_types,
					R.array.Audio106110_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio106110_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this,(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colours from the theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Called once per id until removeDialog. The info dialog keeps its inflated view in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields, and both OK
	 * and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int item) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

				return dialog;
			}

			case TRACK_INFO_PROGRESS_DIALOG_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running task and forgets the pending item;
				// removeDialog makes the next showDialog build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;

							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}

				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share action is kept as an always-shown action only while shareMenuShown; the refresh
	 * action exists only while needRefreshAction, and a spinner requested before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,menu);

		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this,(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the info task, drops the pending item and the service reference, and stops the time
	 * blink before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;
		blinkTask.stop();

		super.onDestroy();
	}

	/**
	 * Shuffle and repeat items use switch fall-through. Example: repeat_mode_single with a list
	 * sets ONE_TRACK, which the later cases keep because it is no longer null, so setRepeatMode
	 * gets ONE_TRACK; with no list every case leaves it null and the item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Playlist.PlaylistOrder shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (id) {
			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
				// Fall through
			}

			case R.id.shuffle_mode_off:
			{
				if (shuffleMode == null) {
					shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
				}

				setPlaylistMode(shuffleMode,null);
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
				// Fall through
			}

			case R.id.repeat_mode_all:
			{
				if (repeatMode == null) {
					if (playlist != null) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					}
				}
				// Fall through
			}

			case R.id.repeat_mode_off:
			{
				if (repeatMode == null && playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
				}

				if (repeatMode != null) {
					handled = true;
					setRepeatMode(repeatMode,null);
				}

				break;
			}

			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this,R.string.no_current_track,
					Toast.LENGTH_LONG);
				toast.show();

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// With a prepared service the text is the now-playing text plus the stream URI for
			// streamed tracks; otherwise it is built from the list's current item. An empty result
			// falls back to the app name.
			case R.id.share:
			{
				String msg = "";

				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && 
						!nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to,nowPlaying);
					}

					AudioItem selectedTrack = audioService.getCurrentItem();
					if (selectedTrack != null && selectedTrack.isStreamed()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += selectedTrack.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to,AppInfo.getAppName(this,appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,msg);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),null,this,
						audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Saves the list position and playback state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog each optional field hides its heading, divider
	 * and text when empty; for the progress dialog it starts the load for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);

		View headingView;
		View lineView;
		boolean empty;
		TextView textView;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
			{
				// Nothing is filled unless the info is meant to be shown and the dialog view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText((trackInfoTitle != null && 
						trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				empty = (trackInfoArtist == null || trackInfoArtist.length() <= 0);

				if (!empty) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				empty = (trackInfoAlbum == null || trackInfoAlbum.length() <= 0);

				if (!empty) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				empty = (trackInfoYear == null || trackInfoYear.length() <= 0);

				if (!empty) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				empty = (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0);

				if (!empty) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				empty = (trackInfoDescription == null || trackInfoDescription.length() <= 0);

				if (!empty) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll happens after the new text is laid out; it
							// restores the offset saved in onSaveInstanceState.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0,trackInfoScrollY);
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

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case TRACK_INFO_PROGRESS_DIALOG_ID:
			{
				// The pending item picks the loader: a live stream whose URI differs from
				// lastBadHtml gets a metadata load, one equal to it shows the info with an empty
				// stream block at once; an asset is read from its file; anything else gets a
				// channel info task. Each task is stored in currentTask so it can be cancelled.
				final AudioItem selectedItem = pendingItem;

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						if (hasChangedHtml(selectedItem.uri)) {
							pendingItem = selectedItem;
							MetadataLoadTask loadTask = new MetadataLoadTask(new ShowTrackInfoCallback(this,selectedItem));

							currentTask = loadTask;
							loadTask.execute(new String[] {selectedItem.uri});
							return;
						}

						// The status page of this stream could not be read before.
						showTrackInfo(selectedItem,ShoutcastInfo.empty());
						return;
					}

					pendingItem = selectedItem;

					TrackInfoCallback listener = new TrackInfoDialogCallback(this,selectedItem);

					if (selectedItem.isAsset()) {
						AssetInfoTask loadTask = new AssetInfoTask(listener);
						currentTask = loadTask;

						try {
							String source = selectedItem.uri;
							String folder = playlist.folder;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with a
							// null or empty folder the uri is used as it is.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + source : source;

							loadTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								// Show what the playlist itself knows about the track
								handler.post(new ShowTrackInfoRunnable(this,selectedItem));
							}

							return;
						}
					}

					ChannelInfoTask task = new ChannelInfoTask(listener);
					currentTask = task;

					task.execute(new String[] {selectedItem.uri});
					return;
				}

				// There's no information to load.
				if (handler != null) {
					// The error toast is posted to run after this prepare call returns.
					handler.post(new TrackInfoErrorRunnable(this));
				}

				break;
			}
		}
	}

	/**
	 * Checks the submenu entries matching the shuffle and repeat modes stored in preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = null;
		MenuItem submenuItem;

		if (shuffleItem != null) {
			shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null) {
				submenuItem = shuffleSubMenu.findItem(
					(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ? 
					R.id.shuffle_mode_off: R.id.shuffle_mode_on);
					
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = null;

		if (repeatItem != null) {
			repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF, and any mode not listed below, checks repeat_mode_off.
				int itemId = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				submenuItem = repeatSubMenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}			
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the context menu groups passed by requestStoragePermission; a grant
	 * sets the remembered row as the matching sound, and the pending pair is cleared whatever the
	 * result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[],int[] grantResults)
	{
		switch (requestCode) {
			case AUDIO_CONTEXT_RINGTONE:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex,RINGTONE_TYPE);
				}
				break;
			}

			case AUDIO_CONTEXT_NOTIFICATION_SOUND:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex,NOTIFICATION_SOUND_TYPE);
				}
				break;
			}

			case AUDIO_CONTEXT_ALARM_SOUND:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex,ALARM_SOUND_TYPE);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode,permissions,
					grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only an expandable list is refreshed on restart: an EXPANDED status re-expands it, a SAVED
	 * status reloads it with the max age, and any other status leaves it as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio106110_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read only while it is showing; otherwise no scroll key is
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO,pendingItem);
		}

		outState.putString(STATE_LAST_BAD_HTML,lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO,showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY,trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE,trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM,trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST,trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR,trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST,trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION,trackInfoDescription);

		outState.putBoolean(STATE_PROGRESS_WHEN_READY,progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION,needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE,playlistExpandable);
		outState.putString(STATE_PLAYBACK_STATUS,statusText);
	}

	/**
	 * Binds to the service and registers the three receivers; each guard keeps a repeated onStart
	 * from doing it twice while the earlier one is still active.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getStreamType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START",null,
					this,AudioService.class);
				serviceIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE,0);
				// BIND_AUTO_CREATE creates the service when needed; onServiceConnected finishes
				// the setup.
				bindService(serviceIntent,audioServiceConnection,Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
			updateIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
			updateIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
			updateIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,updateIntentFilter);
			}
		}

		if (ringtoneSetReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
			updateIntentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneSetReceiver = new SetRingtoneReceiver();

			if (ringtoneSetReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneSetReceiver,updateIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter(
				"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_LOADED");
			updateIntentFilter.addAction(
				"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			updateIntentFilter.addAction(
				"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_SAVED");
			updateIntentFilter.addAction(
				"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			updateIntentFilter.addAction(
				"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					updateIntentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && 
			!Audio106110_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
	
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneSetReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneSetReceiver);
			ringtoneSetReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't keep references to views once the activity is stopped.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden and its pending flag cleared while stopped.
		hideRefreshIcon();
	}

	/**
	 * -1 means no swatch colour, so the controls keep their background; the text colour goes to
	 * applyToolbarTheme either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,int toolbarTextColor) {
	    if (primaryColor != -1) {
	        toolbarColor = primaryColor;

	        LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControlsView != null) {
	            musicControlsView.setBackgroundColor(toolbarColor);
	        }
	    }

		applyToolbarTheme(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* ********************************************************************************************
	 * PlaylistAdapter listener methods implementation
	 * ********************************************************************************************
	 */
	@Override
	public void onTrackClick(int index) {
		// RecyclerView.NO_POSITION is -1, so a tap on a row no longer in the list is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each item stores its action as the group id and the row index as the item id, which
	 * onContextItemSelected reads back; the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu,int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_TRACK_INFO,index,0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(AUDIO_CONTEXT_RINGTONE,index,0,R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND,index,0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(AUDIO_CONTEXT_ALARM_SOUND,index,0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(AUDIO_CONTEXT_SHARE,index,0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/* ********************************************************************************************
	 * End of PlaylistAdapter listener methods implementation
	 */

	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" from only the parts present, adds the URI for
		// streamed tracks, and falls back to the URI when there is no title. Example: title
		// "Song", artist "Band", year "2001" give "Song (Band, 2001)"; a streamed item then gets a
		// space and its URI appended.
		String msg = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				// Append the MP3 album/artist/year info, if it is available.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				// Append the item's URI when it is shareable
				if (item.isStreamed()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				msg = title;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					msg = item.uri;
				}
			}
		}

		// The text is always wrapped by the listening_to format, even when empty.
		msg = getString(R.string.listening_to,msg);
		return msg;
	}
		
	/**
	 * Stores the pending pair first, because the permission result and the dialog listeners run
	 * later and read it. Without the storage grant the user sees either the rationale dialog or
	 * the system request; with it the sound is set at once.
	 */
	private void requestStoragePermission(int requestCode,int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED) {
			// Check if we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees the
				// explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int option) {
							switch (option) {
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Reads pendingRequestCode because the dialog listener runs
									// after this method has returned.
									ActivityCompat.requestPermissions(
										Audio106110.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}

								default:
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case AUDIO_CONTEXT_RINGTONE:
				{
					setAsSound(itemIndex,RINGTONE_TYPE);
					break;
				}

				case AUDIO_CONTEXT_NOTIFICATION_SOUND:
				{
					setAsSound(itemIndex,NOTIFICATION_SOUND_TYPE);
					break;
				}

				case AUDIO_CONTEXT_ALARM_SOUND:
				{
					setAsSound(itemIndex,ALARM_SOUND_TYPE);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved list file, passing the max age; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long staleTimeMilliseconds) {
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.action.LOAD",null,this,
			Audio106110_PlaylistManager.class);

		intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS",
			staleTimeMilliseconds);

		startService(intent);
	}
	
	/**
	 * With no stream info, or the shared empty instance, the title is the track's own. Otherwise a
	 * non-empty song title goes under the track title after two line breaks, e.g. "Radio", a blank
	 * line, "Tune", and the stream block lists status, listeners, peak, max and bitrate, one per
	 * line. A non-zero serverStatus counts as online.
	 */
	private void fillTrackInfo(AudioItem selectedItem,ShoutcastInfo shoutcast) {
		if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
			trackInfoTitle = selectedItem.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = shoutcast.getSongTitle();

			if (trackInfoTitle.length() > 0) {
				trackInfoTitle = selectedItem.title + newLine + newLine + shoutcast.getSongTitle();
			} else {
				trackInfoTitle = selectedItem.title;
			}

			String statusText;

			if (shoutcast.serverStatus != 0) {
				statusText = getString(R.string.metadata_status_online);
			} else {
				statusText = getString(R.string.metadata_status_offline);
			}

			trackInfoShoutcast = statusText + newLine +
				getString(R.string.metadata_current_listeners,shoutcast.currentListeners,shoutcast.uniqueListeners) + newLine + 
				getString(R.string.metadata_peak_listeners,shoutcast.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners,shoutcast.maxListeners) + newLine + 
				getString(R.string.metadata_bitrate,shoutcast.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = selectedItem.description;
	}

	/**
	 * Clears the task state at once, then does the dialog work on the UI thread through the
	 * handler.
	 */
	void showTrackInfo(final AudioItem selectedItem,final ShoutcastInfo shoutcast) {
		currentTask = null;
		pendingItem = null;

		// Dismiss the busy spinner and show the info on the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

					fillTrackInfo(selectedItem,shoutcast);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					hasChangedHtml(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the on-screen list and to the service's list; the service list is
	 * reshuffled only when hasSameOrder reports a different order from the on-screen one. The mode
	 * name is then stored, where getShuffleMode reads it back.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder mode,String msg) {
		if (playlist != null) {
			playlist.order = mode;

			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameOrder(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_SAVED_STATE,mode.name());
				// commit writes synchronously, so the stored mode is in place before the toast
				// shows.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			// Shuffle on uses defaultColor. Any other mode also restores the shuffle icon and uses
			// inactiveColor.
			int colorFilter = inactiveColor;

			switch (mode) {
				case SHUFFLE:
				{
					colorFilter = defaultColor;
					break;
				}

				default:
				{
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
			}

			shuffleButton.setColorFilter(colorFilter,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
	 * ALL_TRACKS take defaultColor, OFF takes inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			int colorFilter = inactiveColor;

			switch (mode) {
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = defaultColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
					colorFilter = defaultColor;
					break;
				}

				default:
				{
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = inactiveColor;
					break;
				}
			}

			repeatButton.setColorFilter(colorFilter,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the list, updates the icon and stores the mode name in
	 * preferences, where getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_SAVED_STATE,mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * One listener serves both OK and Cancel, so it must test for BUTTON_POSITIVE; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,onClickListener);
		builder.setNegativeButton(android.R.string.cancel,onClickListener);
		builder.setOnCancelListener(onCancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible when both exist: pause only while playing and while
	 * the service holds this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean play = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The given string is resolved through getLocalPath and that path checked on disk; false when
	 * the cache service isn't bound or the string is null or empty.
	 */
	private boolean hasLocalFile(String uri) {
		boolean exists = false;

		if (audioCacheService != null && uri != null && uri.length() > 0) {
			// Check if we have a local file for this URI
			File file = new File(audioCacheService.getLocalPath(uri));
			if (file.exists()) {
				exists = true;
			}
		}

		return exists;
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; with no bad URL recorded any
	 * non-null URL counts.
	 */
	private boolean hasChangedHtml(String selectedUrl) {
		boolean newLink = false;

		if (selectedUrl != null) {
			if (!selectedUrl.equals(lastBadHtml)) {
				newLink = true;
			}
		}

		return newLink;
	}

	/**
	 * OK opens the system write-settings screen for this package; the result returns to
	 * onActivityResult under ACTIVITY_SAVE_PERMISSION_REQUEST.
	 */
	private void requestWriteSettingsPermission(int requestCode,int itemIndex) {
		// Setting a sound also needs the permission to write system settings.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String msg = getString(R.string.write_settings_permission_request);

		showConfirmDialog(msg,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int option) {
				switch (option) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.E.L.I.lab.dev3939.andapps051"));
						startActivityForResult(intent,
							ACTIVITY_SAVE_PERMISSION_REQUEST);
						break;
					}

					default:
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		},new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void syncPlaylist(Playlist newPlaylist) {
		// Hand the new playlist to the service, keeping the service's current
		// track selected when the new playlist contains it.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.syncState();

				// Callers assign the new list to the playlist field first, so this compares the
				// service list with the new one; a list with another identity makes the method
				// return without touching the service.
				if (!serviceList.matches(playlist)) {
					if (serviceList.isSameAs(newPlaylist)) {
						// The service's own index is kept only while it still points at the item
						// being played; otherwise the played item is looked up in the new list,
						// first as an item, then by URI. Example: an item at index 3 in the
						// service list but at 5 in the new one gives index 5.
						int currentTrack = serviceList.getCurrentIndex();

						if (currentTrack != -1) {
							if (!AudioItem.areSame(serviceList.
								getItem(currentTrack),
								audioService.getCurrentItem())) {
								currentTrack = -1;
							}
						}

						if (currentTrack == -1) {
							AudioItem playingItem = audioService.getCurrentItem();
							if (playingItem != null) {
								currentTrack = newPlaylist.indexOf(playingItem);

								if (currentTrack == -1) {
									currentTrack = newPlaylist.indexOfUri(playingItem.uri);
								}
							}
						}

						if (newPlaylist.isValidIndex(currentTrack)) {
							newPlaylist.setCurrentIndex(currentTrack);
						}
					} else {
						return;
					}
				}

				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String msg) {
		// Null or empty text shows nothing.
		if (msg == null || msg.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

    /*
     * Private methods
     */
	private void applyToolbarTheme(int primaryColor) {
		// defaultColor comes from the given colour, or with -1 from the toolbar theme's text
		// colour; inactiveColor is that theme's secondary text colour, or defaultColor without a
		// toolbar theme.
		if (primaryColor == -1) {
			int backgroundTheme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);

			if (backgroundTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,backgroundTheme));
			}
		} else {
			defaultColor = primaryColor;
		}

		// inactiveColor falls back to defaultColor when the theme has no toolbar_theme. Shuffle and
		// repeat get inactiveColor; the other controls get defaultColor.
		inactiveColor = defaultColor;
		int backgroundTheme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);

		if (backgroundTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,backgroundTheme),defaultColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(defaultColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(defaultColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(defaultColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(defaultColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(defaultColor);
		}
	}

	/**
	 * Refuses when external storage isn't mounted, the row is invalid, the track is a live stream,
	 * or a ringtone is asked for on a device without phone service; otherwise SetRingtoneService
	 * gets the item, the folder and the sound type.
	 */
	private void setAsSound(int idx,int soundType) {
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			String msg = getString(R.string.unable_to_set_no_external_storage,
				soundTypeName(soundType));
			Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(idx)) {
				selectedItem = playlist.getItem(idx);
			}

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream,
						soundTypeName(soundType));
					Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() && soundType == RINGTONE_TYPE) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE",
							soundType);

						startService(setRingtoneIntent);
					}
				}
			} else {
				Toast.makeText(this,R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		// The view is looked up once and cached.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The adapter's item at the index must exist and the service must be bound; otherwise only the
	 * list's current index changes.
	 */
	private void playTrack(int selectedTrack) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedTrack);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem wantedTrack = null;

		if (adapter != null) {
			wantedTrack = adapter.getItem(selectedTrack);
		}

		if (wantedTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),null,this,
				audioService.getClass());
			serviceIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX,selectedTrack);
			startService(serviceIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// Not bound yet: bind now and let onServiceConnected refresh the controls; already
			// bound: refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent,audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	// Rewinds the seek bar and the current time display.
	private void resetPlaybackProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Gives "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String soundTypeName(int soundType) {
		int resourceId;

		switch (soundType) {
			case ALARM_SOUND_TYPE:
			{
				resourceId = R.string.alarm_sound;
				break;
			}

			case NOTIFICATION_SOUND_TYPE:
			{
				resourceId = R.string.notification_sound;
				break;
			}

			case RINGTONE_TYPE:
			{
				resourceId = R.string.ringtone;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(resourceId);
	}

	/**
	 * statusText is recorded even when the view is missing, so the text can be restored later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts a list with only folder, save mode, modes and id into the manager's static slot, then
	 * sends the resource array ids so the manager fills and saves it; the spinner stays until
	 * PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.action.EXPAND",
			null,getApplicationContext(),Audio106110_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = PLAYLIST_FOLDER;
		expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio106110_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio106110_track_files);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio106110_track_titles);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio106110_track_descriptions);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio106110_track_types);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);
		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

		startService(intent);

		showRefreshIcon();
	}

	/**
	 * Creates or updates the adapter, scrolls to the saved first visible row, then starts any
	 * pending auto-play once the list and the service are both there.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistRecycler == null) {
			return;
		}

		if (playlistRecycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist,
				R.layout.audio_list_row_audio106110);
			playlistRecycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt(PLAYLIST_INDEX_SAVED_STATE,0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);				
			}
		}

		// Start any pending auto-play once the playlist is in place.
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 2 with the service stopped plays row 2, and so does a paused
			// service holding a different list; either way the request is then cleared.
			if (autoPlayTrack >= 0) {
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					differentPlaylist && audioService.isPaused()) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					differentPlaylist && audioService.isPaused()) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in this shared file, while the list position lives in the activity's
	 * own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(DEFAULT_PREFERENCES_FILENAME,Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, OFF by default; valueOf throws on an unknown name. The list or
	 * the service is consulted only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
				REPEAT_MODE_SAVED_STATE,Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode for the play order, with SEQUENTIAL as default.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder mode = null;

		if (prefs != null) {
			mode = Playlist.PlaylistOrder.valueOf(prefs.getString(PLAYLIST_MODE_SAVED_STATE,
				Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the list position, the player state and the current track to the
	 * activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// No fully visible row gives -1, which is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(Audio106110.PLAYLIST_INDEX_SAVED_STATE,index);

					if (playlist != null) {
						editor.putString(Audio106110.PLAYER_STATE_SAVED_STATE,
							playlist.playbackState.name());
						editor.putInt(Audio106110.CURRENT_TRACK_SAVED_STATE,
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the bound service holds this list, playing or not; false before the service is
	 * bound.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				playing = true;
			}
		}

		return playing;
	}

	/**
	 * Below Android M writing settings needs no grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionGranted = Settings.System.canWrite(this);
		}

		return permissionGranted;
	}

	/**
	 * Without a telephony service the device is taken to have phone service; only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasService = true;

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}

		return hasService;
	}

	// Show or hide the progress state of the playlist refresh action item.
	// Without the menu item yet, the progress is shown once the menu is created.
	private void showRefreshIcon() {
		if (refreshMenuItem != null) {
			// A ProgressBar as action view replaces the refresh icon until hideRefreshIcon sets it
			// back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,new android.widget.ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later onCreateOptionsMenu doesn't show the spinner again.
	 */
	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,null);
		}

		progressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Only a bound service holding this list enables the controls; otherwise everything is
			// reset to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The maximum is the duration, so getPosition values map straight onto
					// progress.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view isn't cached, no text was set, or
					// it still shows the no-track text.
					if (trackTitleView == null || statusText == null || 
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					{
						String timeText = "0:00";
						int position = audioService.getPosition();

						// -1 means the position is unknown and shows as 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							timeText = TimeFormatter.format(position);
						} else {
							seekBar.setProgress(0);
						}

						setCurrentTime(timeText);

						int duration = audioService.getDuration();

						if (duration != -1) {
							timeText = TimeFormatter.format(duration);
						} else {
							timeText = "0:00";
						}

						setTotalTime(timeText);
					}

					if (audioService.isPlaying()) {
						// progressTask keeps polling once a second while playing.
						seekBar.postDelayed(progressTask,1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
						// Only user drags seek, and only while this list is the one in the
						// service; the time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do here
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do here
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.action.SAVE",
			null,this,Audio106110_PlaylistManager.class);

		intent.putExtra(
			"com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",PLAYLIST_FILENAME);

		Audio106110_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopTimeBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		Playlist.PlaylistOrder shuffleMode = getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	/* ********************************************************************************************
	 * Member data
	 * ********************************************************************************************
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		// Each run flips the elapsed time between visible and invisible; nothing happens while the
		// view isn't cached.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private boolean timeBlinkVisible = false;
	/**
	 * Updates the seek bar and time once a second and stops rescheduling once playback stops;
	 * refreshPlaybackUi starts it again.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask,1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls and aligns the lists: an empty
		// service gets this list with playWhenReady off, and a service holding the same list hands
		// its instance back so both share one object. Pending auto-play starts afterwards.
		@Override
		public void onServiceConnected(ComponentName className,IBinder audioBinder) {
			ServiceBinder binder = (ServiceBinder) audioBinder;

			// serviceRef is read with get(), and the result is cast to AudioService.
			audioService = (AudioService) (binder.serviceRef.get());
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && 
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				// Synchronize with the playlist the service already holds.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// An explicit auto-play row wins over the pending track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Switches the service to the shared cache file and merges this activity's own cache file
		// into it.
		@Override
		public void onServiceConnected(ComponentName className,IBinder cacheBinder) {
			ServiceBinder binder = (ServiceBinder) cacheBinder;

			audioCacheService = (AudioCacheService) (binder.serviceRef.get());
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio106110_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/* ********************************************************************************************
	 * Member data
	 * ********************************************************************************************
	 */
	private final static String PLAYLIST_FILENAME = "Audio106110_playlist.json";

	/**
	 * Asset folder of the track files, prefixed to an asset's uri when its info is read and given
	 * to the playlist builders.
	 */
	private static final String PLAYLIST_FOLDER = "Audio106110/playlist_549618_57219_106110";

	/**
	 * Managed dialog ids for showDialog and removeDialog.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

	private final static String AUDIO_EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX";
	private final static String AUDIO_EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE";

	// Keys of the activity's preferences holding the list position and
	// playback state.
	private final static String PLAYLIST_INDEX_SAVED_STATE = "listIndex";
	private final static String PLAYER_STATE_SAVED_STATE = "playerState";
	private final static String CURRENT_TRACK_SAVED_STATE = "currentTrack";
	/**
	 * Stored as enum names in the shared preferences file.
	 */
	private final static String PLAYLIST_MODE_SAVED_STATE = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_SAVED_STATE = "REPEAT_MODE";
	/**
	 * Launch intent extra naming a row to auto-play.
	 */
	private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
	/**
	 * Max age passed to the manager when loading; 86,400,000 ms is 24 hours.
	 */
	private static final long PLAYLIST_MAX_AGE_MS = 86400000;

	/**
	 * File name of the shared preferences that hold the shuffle and repeat modes.
	 */
	private static final String DEFAULT_PREFERENCES_FILENAME = "com.E.L.I.lab.dev3939.andapps051.AudioActivity";
	private static boolean startupFlag = true;

	/**
	 * Fields shown by the info dialog; filled by fillTrackInfo, ShowTrackInfoRunnable or the load
	 * callbacks, read in onPrepareDialog, and kept across recreation in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info text, reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;

	/**
	 * View of the info dialog, created in onCreateDialog.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be visible; OK and cancel clear it.
	 */
	boolean showingTrackInfo;
}
