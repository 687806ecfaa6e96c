package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio104405_PlaylistManager extends IntentService 
{
	// actions this IntentService can perform
	private static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Also the shared-preferences file holding STATUS. getActionPrefix builds on it, and it
	 * matches the start of every ACTION_* string but not of the EXTRA_* keys.
	 */
	public static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager";

	// asynchronous task parameters
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STREAM_FILENAMES_RESID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_STREAM_TITLES_RESID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_STREAM_DESCRIPTIONS_RESID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STREAM_TYPES_RESID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of this service and outlives onDestroy within the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Status of the PlaylistManager IntentService. Possible values:
	 * UNKNOWN -- has not been set in this run
	 * LOADING -- in process of loading
	 * FRESH -- loaded from file and has not expired
	 * STALE -- loaded from file and has expired
	 * EXPANDING -- in process of expanding
	 * EXPANDED -- finished expanding
	 * NOT_FOUND -- did not find playlist file
	 * ERROR_LOADING -- error while loading
	 * ERROR_SAVING -- error while saving
	 * ERROR_EXPANDING -- error while expanding
	 * CANCELLED_LOADING
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * creates the IntentService with the name of its worker thread.
	 */
	public Audio104405_PlaylistManager() {
		super("Audio104405_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file without checking its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio104405_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check. The one-day default in onHandleIntent applies
		// only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * loads the playlist file
	 * @param filename
	 * @return
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
		// thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not age the file.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A cancel returns without changing status, and the caller reports it. A failure
					// is ERROR_LOADING, which the not-loaded intent reports.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - playlistLoader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: maxAge
				// 86400000 and a file saved 25 hours ago gives age 90000000, so STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * returns the current status of the PlaylistManager state
	 * @param cw
	 * @return
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			// A stored name that is no longer a PlaylistStatus constant makes valueOf throw.
			// Renaming constants affects values already saved.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * get the action prefix in case the caller needs to register for broadcasts
	 * @return
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * sets the current playlist, which EXPAND and SAVE work on
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
		// the loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * update the status of the PlaylistManager state in a shared preference
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Also written to preferences because the static getters read status from there, not from
		// this field. commit makes the write synchronous.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the intent, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * returns the current playlist if any
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * checks if the PlaylistManager is busy expanding
	 * @param cw context wrapper used to get shared preferences
	 * @return true if busy expanding
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * checks if the PlaylistManager is busy loading or expanding
	 * @param cw context wrapper used to get shared preferences
	 * @return true if busy loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * checks if the PlaylistManager is busy saving or expanding
	 * @param cw context wrapper used to get shared preferences
	 * @return true if busy saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel anything in progress (apart from saving)
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
				// even if a playlist was produced.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_STREAM_FILENAMES_RESID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_STREAM_TITLES_RESID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_STREAM_DESCRIPTIONS_RESID, 0);
				int typesResId = intent.getIntExtra(EXTRA_STREAM_TYPES_RESID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still takes the extra, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (("".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
								oldPlaylist.folder);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(typesResId);
							// The expander takes over the old playlist's header fields.
							playlistExpander.sourceUrl = oldPlaylist.sourceUrl;
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.category = oldPlaylist.category;
							playlist = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Cancellation can land during expand or build, so it is checked again after
				// expanding.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist, which broadcastPlaylistExpanded
					// makes current.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(oldPlaylistId, playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Broadcasts an intent indicating that the playlist was successfully 
	 * loaded. Updates the current playlist.
	 * @param filename the filename of the playlist that was loaded
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static current playlist is replaced here. The intent carries only the filename
			// and playlist id, not the playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts an intent indicating that the playlist was successfully 
	 * expanded. Updates the current playlist.
	 * @param playlistId the previous playlist id
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(final String playlistId, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, on the calling thread, because onHandleIntent runs requests
			// one at a time. There it would only be seen after the running request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
