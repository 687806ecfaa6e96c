/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. The
 * last playlist loaded or expanded is kept in a static field, and later expand and save requests
 * read it from there. Each step records its progress as a PlaylistStatus, both in memory and in
 * private shared preferences under the key STATUS, so the static helpers can report it to other
 * components. Results go out as in-process local broadcasts: a success broadcast carries the file
 * name or playlist id, and an error broadcast carries the status name. A cancel request is handled
 * at once on the main thread by flagging the service and marking the active loader and expander
 * cancelled, and the worker checks those marks after each step.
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

public class Audio531217_PlaylistManager extends IntentService {

	/**
	 * The ACTION_ strings choose the branch in onHandleIntent, and the BROADCAST_ strings are the
	 * actions of the replies, each sent with the default category.
	 */
	public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.ERROR";
	/**
	 * The EXTRA_ keys use a shorter prefix than the actions and broadcasts, so getActionPrefix
	 * does not match them.
	 */
	public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate, and every broadcast in this class goes through it, so nothing can be
	 * sent before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker through setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance: a load or expand stores it, and
	 * a later expand or save in a new instance reads it back.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only in onStartCommand on the main thread, and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * savePlaylist also stores its writer here, which is why onDestroy checks for SAVING before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 accepts the playlist however old it is, whereas an intent without this extra
	 * gets a 24 hour limit in onHandleIntent.
	 */
	static Intent createLoadIntent (Context context, String fileName) {

		Intent loadIntent =
				new Intent(Audio531217_PlaylistManager.ACTION_LOAD,
						null, // URI
						context,
						Audio531217_PlaylistManager.class);
		loadIntent.putExtra
			(Audio531217_PlaylistManager.EXTRA_FILENAME,
					fileName);
		loadIntent.putExtra
			(Audio531217_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					0L);

		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
	 * A cancelled load sets no status here, so the caller's LOADING stays; a failed one sets
	 * ERROR_LOADING. The loader is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {

		Playlist localPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {

			try {

				// Age is measured from when this load started. For example, timestamp 5000 ms
				// before start gives an age of 5000.
				long startMilliseconds = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() &&
						!playlistLoader.isFailed()) {

					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
					// before the start, the age exceeds the limit, so the status becomes STALE and
					// null is returned. A timestamp later than the start gives a negative age,
					// which is stale unless the max age is zero or less.
					long ageMilliseconds = startMilliseconds - playlistLoader.timestamp;

					// A maximum age of zero or less accepts a playlist of any age
					if ((maxAgeMilliseconds <= 0L) ||
							(ageMilliseconds >= 0L && ageMilliseconds <= maxAgeMilliseconds)) {

						localPlaylist = playlistLoader.read(this);

						// FRESH is stored and AudioService is told before onHandleIntent sends the
						// loaded broadcast.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(localPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the one for IOException, its superclass, or it would
				// not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return localPlaylist;
	}

	/**
	 * Static, so any component can check progress without the service running; the value persists
	 * across restarts of the process. A missing key gives UNKNOWN, and otherwise the stored name
	 * written by setStatus is turned back into the constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {

		// Get prior saved status from shared preferences, if available
		// else return UNKNOWN (initial value)
		SharedPreferences sharedPrefs =
				context.getSharedPreferences
					("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager",
							ContextWrapper.MODE_PRIVATE);
		return ((sharedPrefs != null && sharedPrefs.contains("STATUS"))?
				PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
					PlaylistStatus.UNKNOWN);
	}

	/**
	 * The stored value changes only in setStatus, so if the process dies mid-load, LOADING or
	 * EXPANDING stays stored until the next request sets a new status.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {

		PlaylistStatus localStatus = readStatus(context);

		return (localStatus == PlaylistStatus.LOADING ||
				localStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper context) {

		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {

		PlaylistStatus localStatus = readStatus(context);

		return (localStatus == PlaylistStatus.SAVING ||
				localStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix () {
		return "com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.";
	}

	public Audio531217_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio531217_PlaylistManager");
	}

	/**
	 * Replaces the playlist that the next expand or save will use, without changing the status or
	 * sending a broadcast.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Valid input goes through SAVING to SAVED and sends a saved broadcast with the file name. A
	 * null playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
	 * broadcast that includes the name when it is not null.
	 */
	private void savePlaylist (Playlist playlist, String filename) {

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
		
				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistLoader(playlist);

				if (playlistLoader == null) {
					return;
				}
				try {

					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(Audio531217_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(Audio531217_PlaylistManager.EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		sendError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored value is updated before the
	 * caller's next step, such as sendError or a broadcast.
	 */
	private void setStatus (PlaylistStatus value) {

		status = value;

		// Save as shared preference, key name is STATUS, value is string name
		SharedPreferences sharedPrefs =
			getSharedPreferences
				("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor spEditor = sharedPrefs.edit();
			if (spEditor != null) {
				spEditor.putString("STATUS", value.name());
				spEditor.commit();
			}
		}
	}

	/**
	 * The status name is taken from the field, so each caller sets the error status first; null
	 * arguments are left out of the intent.
	 */
	private void sendError (String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	@Override
	public void onCreate () {
		// Called by the system when the service is first created.
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {

		// Stop a load still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {

		if(intent != null) {

			Intent response;

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 3,600,000 = 86,400,000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*3600000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// A cancelled load returns null without changing the status, so this check
					// must come before the null test. Otherwise the caller would receive
					// NOT_LOADED with status LOADING.
					if (cancelled ||
							(	(playlistLoader != null && playlistLoader.isCancelled()) ||						
								(playlistExpander != null && playlistExpander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendError(filename, null);

						return;
					}

			    	if (playlist != null) {
			    			    	
						// Broadcast playlist loaded event
						response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
		
						currentPlaylist = playlist;
		
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(response);
			    	} else {
						// Broadcast playlist not loaded event
						response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						response.putExtra(EXTRA_STATUS, status.name());	
						response.putExtra(EXTRA_FILENAME, filename);
		
						broadcastManager.sendBroadcast(response);
			    	}
			    	
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a setCurrentPlaylist call during the expand cannot
				// swap the source midway.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {

					String localPlaylistId = sourcePlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, since "".equals(null) is false. The later
					// save then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						sendError(null, sourcePlaylist.id);

						return;
					} else {

						Resources resources = getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

							if (playlistExpander != null) {

								// The four arrays come from resource ids passed as extras, and
								// they are handed to expand in the same order.
								String [] fileNames = resources.getStringArray(filesResId);
								String [] fileTitles = resources.getStringArray(titlesResId);
								String [] fileDescs = resources.getStringArray(descriptionsResId);
								String [] fileTypes = resources.getStringArray(trackTypesResId);

								// Copy (optional) metadata details from current playlist
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.sourceUrl = sourcePlaylist.sourceUrl;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;

								playlist = playlistExpander.expand(
											fileNames, fileTitles,
											fileDescs, fileTypes).build();
							}
						}
					}

					// Check for cancel signal
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							
						sendError(null, localPlaylistId);

						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// Passed the expanded result, not the source playlist.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast playlist expanded event
						response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
		
				    	// Replaced before the broadcast, so receivers that call getCurrentPlaylist
				    	// get the expanded playlist.
				    	currentPlaylist = playlist;
				    	
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
						broadcastManager.sendBroadcast(response);

						// The save runs after the expanded broadcast, so the stored status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {

						// Broadcast playlist expand failed event
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						sendError(null, localPlaylistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again only when its inputs are valid, so this line
				// makes sure SAVING is recorded before any error status.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
									
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	// Called by the system every time a client calls Context.startService(Intent intent).
	public int onStartCommand (Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				// Set before the tasks are marked cancelled, so the worker's next check sees the
				// cancel even if no loader or expander exists yet.
				cancelled = true;

				// Cancel any load or expand tasks in progress
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service; onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}

		// The base class queues every intent for onHandleIntent, including the cancel, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
