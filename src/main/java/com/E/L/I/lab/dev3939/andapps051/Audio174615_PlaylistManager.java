/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers send action intents, such as the one from
 * createLoadIntent. onHandleIntent picks the work by action, hands file work to
 * Playlist.PlaylistLoader and expansion to Playlist.PlaylistExpander, and keeps the resulting
 * playlist in a static field that later expand and save requests act on. Each status change goes
 * both to a volatile field and to private shared preferences, so the static status queries need no
 * service instance. Cancel intents are acted on in onStartCommand, ahead of queued work.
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

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio174615_PlaylistManager extends IntentService {
	
	/**
	 * Root for extra keys only; action and broadcast names use the longer prefixes returned by the
	 * methods below, so receivers must read extras with getExtraPrefix keys.
	 */
	private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager";
	/**
	 * Preferences file holding the last status under the STATUS key, written by setStatus and read
	 * by getStatus.
	 */
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps051.Audio174615.PlaylistManager";
	
	private static final String ACTION_LOAD = "LOAD";
	private static final String ACTION_EXPAND = "EXPAND";
	private static final String ACTION_SAVE = "SAVE";
	private static final String ACTION_CANCEL = "CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "ERROR";
	
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "STATUS";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE use whatever a prior LOAD,
	 * EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
	 * broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save so that cancel and onDestroy reach the loader currently
	 * in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after a load or before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio174615_PlaylistManager() {
		super("Audio174615_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check, so any saved copy is accepted;
	 * the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
			Audio174615_PlaylistManager.class);
		load.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		load.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	public static String getPrefix() {
		return "com.E.L.I.lab.dev3939.andapps051.Audio174615.PlaylistManager.";
	}

	private static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps051.Audio174615.PlaylistManager.action.";
	}

	private static String getBroadcastPrefix() {
		return "com.E.L.I.lab.dev3939.andapps051.Audio174615.PlaylistManager.broadcast.";
	}
	
	private static String getExtraPrefix() {
		return PREFIX + ".extra.";
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// Counts EXPANDING as loading as well; isSaving below also counts EXPANDING, since an
		// expansion can end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored text always comes from setStatus writing a constant's name(), so valueOf maps
		// it back; with no stored value the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save under way is not flagged as cancelled
		// when the service is torn down; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs onStartCommand on the main thread before queuing the intent, so a
			// cancel takes effect at once instead of waiting behind the running request; the
			// intent is still queued and reaches onHandleIntent, which ignores it.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				// defaults to one day
				final long ageLimit = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, ageLimit);
					// A cancel can arrive while load runs, so this is checked before the result; a
					// cancelled load reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null){
						Intent broadcast = new Intent();
						broadcast.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
						broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loadedPlaylist);
						broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
						broadcast.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Resource ids default to 0 when the sender leaves them out.
					final int filesArrayId = intent.getIntExtra(getExtraPrefix() + EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(getExtraPrefix() + EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(getExtraPrefix() + EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(getExtraPrefix() + EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
					// A null filename passes this check, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						getExtraPrefix() + EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesArrayId);
									final String[] titles = resources.getStringArray(titlesArrayId);
									final String[] descriptions = resources.getStringArray(descriptionsArrayId);
									final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									// The expander starts with only the id and folder, so the
									// remaining metadata is copied over before expand so that the
									// built playlist keeps it.
									expander.description = playlist.description;
									expander.sourceUrl = playlist.sourceUrl;
									expander.folder = playlist.folder;
									expander.category = playlist.category;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives expandedPlaylist, not the playlist from before expansion.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						// The EXPANDED broadcast goes out before the save, so listeners hear of
						// the expansion even if the save then fails; status moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				// Saves whatever playlist is current, which may be null; savePlaylist turns that
				// into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	

	/**
	 * Returns the playlist only when it is fresh, leaving status at FRESH; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load, so slow file reading does not count
				// against the limit.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = startTime - loader.timestamp;
					// Example: limit 86400000 and a timestamp 7200000 ms before startTime gives
					// age 7200000, which is fresh; a timestamp after startTime gives a negative
					// age, which is stale.
					if (ageLimit <= 0 || (age >= 0 && age <= ageLimit)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only the success path returns early; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because expansion calls this directly while status is still EXPANDED,
			// which also makes onDestroy leave this loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a status query that follows sees the new value;
				// this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getBroadcastPrefix() + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the status before calling this.
		broadcast.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist for all later requests.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio174615_PlaylistManager.currentPlaylist = playlist;
	}
}
