/*
 * Loads, expands and saves a playlist on the IntentService worker thread, persists a status value
 * in SharedPreferences, and reports each outcome through local broadcasts. The static
 * currentPlaylist links the actions: a successful load stores it, expand requires it and replaces
 * it, and save writes whatever it holds. The loader and expander fields let onStartCommand and
 * onDestroy, on the main thread, cancel work the worker thread is running. Static helpers read the
 * persisted status, so callers can check progress without the service instance.
 */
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

public class Audio105775_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String STATUS_SETTING = "STATUS";
	/**
	 * Equals 24 hours. It applies only when a load intent has no max-age extra, because
	 * createLoadIntent always sends 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
	/**
	 * Static, so the playlist outlives this service instance, which an IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Kept in step with SharedPreferences by setStatus. broadcastError and the not-loaded
	 * broadcast send this field's current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Audio105775_PlaylistManager () {
		super ("Audio105775_PlaylistManager");

	}

	static Intent createLoadIntent (Context context, String playlistFileName) {
		Intent intent = new Intent (LOAD_ACTION, null, context, Audio105775_PlaylistManager.class);
		intent.putExtra (FILENAME_EXTRA, playlistFileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra (MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Sends the current status, so callers set the failure status before calling this.
	 */
	private void broadcastError (String playlistFileName, String existingPlaylistID) {
		Intent intent = new Intent ();
		intent.setAction (ERROR_BROADCAST);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (STATUS_EXTRA, status.name());
		if (playlistFileName != null) {
			intent.putExtra (FILENAME_EXTRA, playlistFileName);
		}

		if (existingPlaylistID != null) {
			intent.putExtra (PLAYLIST_ID_EXTRA, existingPlaylistID);
		}

		broadcaster.sendBroadcast (intent);
	}

	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and key that setStatus writes. If the stored string is
		// not a PlaylistStatus constant name, valueOf throws IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences (ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (STATUS_SETTING)) {
			result = PlaylistStatus.valueOf (prefs.getString (STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns null unless the file was read and is fresh. If the load was cancelled, no status is
	 * set here and it stays LOADING. A failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String playlistFileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from the start of
				// this request rather than from the end of the read.
				long timeStarted = System.currentTimeMillis ();
				loader.load (this, playlistFileName);
				// Use playlist if it wasn't saved too long ago.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = timeStarted - loader.timestamp;
					// For example, with a max age of 86400000 and a timestamp 3600000 ms before
					// the start, age is 3600000 and the file is accepted. A timestamp after the
					// start gives a negative age, which counts as STALE unless max age is 0 or
					// less.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.read (this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded (playlist);
					} else {
						setStatus (PlaylistStatus.STALE);
					}

				} else if (loader.isFailed()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist pl) {
		currentPlaylist = pl;
	}


	private void savePlaylist (Playlist playlist, String playlistFileName) {
		boolean success = false;
		// A null playlist, a null name or an empty name skips the save and falls through to the
		// ERROR_SAVING branch below.
		if (playlist != null && playlistFileName != null && !"".equals (playlistFileName)) {
			setStatus (PlaylistStatus.SAVING);
			// Replacing the loader means a cancel arriving now targets the saving loader.
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save (this, playlistFileName);
				success = true;
				setStatus (PlaylistStatus.SAVED);

			} catch (IOException ex) {
				ex.printStackTrace ();
			}

		}

		if (!success) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (playlistFileName, null);

		} else {
			Intent intent = new Intent ();
			intent.setAction (PLAYLIST_SAVED_BROADCAST);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra (FILENAME_EXTRA, playlistFileName);
			broadcaster.sendBroadcast (intent);

		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences (ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString (STATUS_SETTING, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * This and the two checks below read the persisted value, not the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return readStatus (context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus (context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus (context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate ();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast finds this
		// set.
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}

	@Override
	public void onDestroy () {
		// A save in progress is not cancelled, so a partly written file is not left behind on
		// shutdown.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (LOAD_ACTION.equals (action)) {
			// Status is set to LOADING before validating the filename, so isLoadingOrExpanding
			// reports true as soon as handling starts.
			setStatus (PlaylistStatus.LOADING);
			String filename = intent.getStringExtra (FILENAME_EXTRA);
			long maxAge = intent.getLongExtra (MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECONDS);
			if (filename == null || "".equals (filename)) {
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
				return;
			}

			Playlist playlist = loadPlaylist (filename, maxAge);
			// Cancellation wins even if a playlist was read: CANCELLED_LOADING is broadcast and
			// currentPlaylist is left unchanged.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {

				setStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastError (filename, null);
				return;
			} else if (playlist != null) {
				Intent doneIntent = new Intent ();
				doneIntent.setAction (PLAYLIST_LOADED_BROADCAST);
				doneIntent.addCategory (Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				doneIntent.putExtra (FILENAME_EXTRA, filename);
				doneIntent.putExtra (PLAYLIST_ID_EXTRA, playlist.id);
				broadcaster.sendBroadcast (doneIntent);

				return;
			}

			// Reached when nothing was read. The status sent is whatever loadPlaylist left: STALE,
			// NOT_FOUND or ERROR_LOADING.
			Intent error = new Intent ();
			error.setAction (PLAYLIST_NOT_LOADED_BROADCAST);
			error.addCategory (Intent.CATEGORY_DEFAULT);
			error.putExtra (STATUS_EXTRA, status.name());
			error.putExtra (FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast (error);

		} else if (EXPAND_ACTION.equals (action)) {
			setStatus (PlaylistStatus.EXPANDING);
			String existingPlaylistID = null;

			// The static is copied into a local, so the whole expansion uses one object even if
			// setCurrentPlaylist runs meanwhile.
			Playlist oldPlaylist = currentPlaylist;
			Playlist newPlaylist = null;

			if (oldPlaylist != null) {
				existingPlaylistID = oldPlaylist.id;
				// A missing extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResID = intent.getIntExtra (FILES_RES_ID_EXTRA, 0);
				int titlesResID = intent.getIntExtra (TITLES_RES_ID_EXTRA, 0);
				int descriptionsResID = intent.getIntExtra (DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResID = intent.getIntExtra (TRACK_TYPES_RES_ID_EXTRA, 0);
				boolean saveAfterExpanding = false;
				String playlistFileName = intent.getStringExtra (FILENAME_EXTRA);
				// A null filename passes this test, so the save flag can be true with no name.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals (playlistFileName) && intent.getBooleanExtra (SAVE_AFTER_EXPANDING_EXTRA, false)) {
					saveAfterExpanding = true;
				}


				// Only the cancel flag is checked before expanding. Cancellation of the expander
				// itself is checked after expand returns.
				if (cancelled) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander (oldPlaylist.id, oldPlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray (filesResID);
							String[] titles = resources.getStringArray (titlesResID);
							String[] descriptions = resources.getStringArray (descriptionsResID);
							String[] trackTypes = resources.getStringArray (trackTypesResID);
							expander.author = oldPlaylist.author;
							expander.sourceUrl = oldPlaylist.sourceUrl;
							expander.category = oldPlaylist.category;
							expander.description = oldPlaylist.description;
							// The four arrays come from the resource IDs in the intent. The new
							// playlist keeps the old ID, folder, author, source URL, category and
							// description.
							newPlaylist = expander.expand (files, titles, descriptions, trackTypes).build();
						}

					}

				}

				if (expander != null && expander.isCancelled()) {
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, existingPlaylistID);
					return;
				} else if (newPlaylist != null) {
					setStatus (PlaylistStatus.EXPANDED);
					// Gets the new playlist, which replaces currentPlaylist below.
					AudioService.onPlaylistExpanded (newPlaylist);
					Intent doneIntent = new Intent ();
					doneIntent.setAction (PLAYLIST_EXPANDED_BROADCAST);
					doneIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// The replacement happens after AudioService is told, so during that call
					// currentPlaylist still holds the old playlist.
					currentPlaylist = newPlaylist;
					doneIntent.putExtra (PLAYLIST_ID_EXTRA, newPlaylist.id);
					broadcaster.sendBroadcast (doneIntent);

					if (saveAfterExpanding) {
						// The save runs inside the same intent. Status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING, and a second broadcast follows
						// the expanded one.
						savePlaylist (newPlaylist, playlistFileName);
					}


				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, existingPlaylistID);
				}

			} else {
				// Expanding needs a loaded playlist. Without one, the error broadcast carries no
				// filename and no playlist ID.
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
			}

		} else if (SAVE_ACTION.equals (action)) {
			setStatus (PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. If none has been loaded, the result is
			// ERROR_SAVING with an error broadcast.
			savePlaylist (currentPlaylist, intent.getStringExtra (FILENAME_EXTRA));
		} else if (CANCEL_ACTION.equals (action)) {
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent arrives, so a cancel takes
			// effect at once instead of waiting behind queued work. The intent still reaches
			// onHandleIntent, where the CANCEL branch does nothing.
			if (CANCEL_ACTION.equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service. onDestroy then cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand (intent, flags, startId);
	}
}
