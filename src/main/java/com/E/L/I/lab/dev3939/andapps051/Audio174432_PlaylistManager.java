/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast carrying a PlaylistStatus name
 * and a file name or playlist id. onHandleIntent dispatches on the action: loads go through
 * loadPlaylist, expands build a new playlist from the static currentPlaylist plus four
 * string-array resources, and saves go through savePlaylist. Each step records its status with
 * setStatus, which also writes it to a private preferences file that readStatus and the isX
 * helpers read from any component. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader and expander so the worker can stop; the volatile fields
 * carry that signal between threads. The static currentPlaylist carries the last loaded or
 * expanded playlist between requests and between service instances.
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

// Handles background operations relating to playlists (currently loading, expanding and saving
// are supported).
public class Audio174432_PlaylistManager extends IntentService {
    /**
     * Action strings for the four requests; all begin with the prefix returned by getActionPrefix.
     */
    public static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a different prefix from the actions and broadcasts, without the Audio174432
     * segment.
     */
    public static final String EXTRA_FILENAME  = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID  = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age in milliseconds of a saved playlist before it counts as stale; 0 means never stale.
    public static final String EXTRA_MAX_AGE_MILLISECS  = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource-id extras name string arrays read with getStringArray during an expand;
     * each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for ACTION_EXPAND; a successful expand then saves the result to EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts so receivers can tell
     * failure causes apart.
     */
    public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.ERROR";

    // broadcastManager is used to broadcast results back to whoever requested the playlist operation.
    private LocalBroadcastManager broadcastManager;

    // Status of the most recent playlist operation. It is also saved in a preference so that
    // other components can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; during savePlaylist the loader field holds the save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;
    // Set once a cancel request has been received.
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio174432_PlaylistManager () {
        super("Audio174432_PlaylistManager");
    }

    /**
     * Builds a load request for filename with the age check turned off; an intent built without
     * EXTRA_MAX_AGE_MILLISECS gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio174432_PlaylistManager.class);
        // If EXTRA_MAX_AGE_MILLISECS is set to 0, we always load whatever is on file regardless of
        // how old it is.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when loading succeeded and the file is fresh enough; every
     * other outcome returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING,
     * or LOADING on cancel), which onHandleIntent forwards in its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel arriving on the main thread can mark
        // this loader CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began rather
                // than when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here, so the status stays at whatever the caller
                // set. A failed one sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age means a save time later than now, and it counts as stale too.
                    // With maxAgeMillis 86400000 and a file saved 90000000 ms ago, the age
                    // exceeds the limit, so the result is STALE and the file is never read.
                    if (maxAgeMillis > 0 && (playlistAge < 0
                            || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus writes, so the preferences file name and the STATUS key must match
     * in both. With nothing stored it returns UNKNOWN; a stored string must be a PlaylistStatus
     * constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The ACTION_ and BROADCAST_ constants begin with this string; the EXTRA_ keys do not.
     */
    public static String getActionPrefix () {
        return "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so a playlist set here or by a load outlives this service
     * instance and is what later ACTION_EXPAND and ACTION_SAVE requests use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a reference to the service; a stored status stays until the next
     * setStatus, even after the service stops.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Every broadcast sent from onHandleIntent and its helpers depends on this having run,
        // which the service lifecycle ensures before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While status is SAVING the loader field holds the save loader from savePlaylist, so only
        // a pending or running load is marked CANCELLED here.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Intents are handled one at a time in queue order, so an ACTION_SAVE queued after an
        // ACTION_LOAD sees the currentPlaylist that load produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status goes to LOADING before any check so isLoadingOrExpanding reports the
                // request as active at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If maxAgeMillis is set to 0, we always load whatever is on file regardless of
                // how old it is.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty name is rejected before any loader is made, reporting
                // ERROR_LOADING through BROADCAST_ERROR.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as cancellation: the cancelled flag from
                    // onStartCommand, or a cancelled loader or expander; the flag is only ever set
                    // to true, so it holds for every later request this instance handles.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast that the playlist has loaded.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successfully loaded playlist replaces currentPlaylist; stale,
                            // missing or failed loads keep the previous one.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else {
                            // Tell whoever's listening that the playlist failed to load.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status still holds the reason set in loadPlaylist, for example STALE
                            // for a file older than the maximum age.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the selected playlist.
                final Playlist selectedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String sourcePlaylistId;
                if (selectedPlaylist != null) {
                    sourcePlaylistId = selectedPlaylist.id;
                    // A missing id extra gives 0, which is not a valid resource id, so callers
                    // must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra gives null for an absent filename and a null passes this
                    // check, so the flag alone still attempts the save, which savePlaylist then
                    // reports as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expand began is honoured here without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selectedPlaylist.id);
                        return;
                    } else if (selectedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs so onStartCommand or
                            // onDestroy can call cancel on it mid-expand.
                            expander = new Playlist.PlaylistExpander(selectedPlaylist.id,
                                    selectedPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set some properties of expander from the original playlist.
                                expander.folder = selectedPlaylist.folder;
                                expander.sourceUrl = selectedPlaylist.sourceUrl;
                                expander.author = selectedPlaylist.author;
                                expander.category = selectedPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during the expand wins over a
                    // built playlist, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which replaces
                            // currentPlaylist below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast that the playlist has expanded.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in currentPlaylist, so a
                            // later ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so the final status becomes
                                // SAVED or ERROR_SAVING and a separate SAVED or ERROR broadcast
                                // follows.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    sourcePlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled; a null playlist
                // or missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Writes playlist to filename through a PlaylistLoader built around it, then broadcasts SAVED
     * with the filename, or ERROR with ERROR_SAVING on an IOException; invalid arguments fail
     * before any loader is made.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel or onDestroy during the save sees this
            // loader, not the earlier load one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Include the name of the file the playlist was saved to.
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy instead of waiting its turn.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // cancel(); the worker notices through the isCancelled checks in loadPlaylist
                    // and onHandleIntent.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates both the in-memory status, used for broadcast extras, and the persisted copy read by
     * readStatus; commit writes synchronously, so a reader elsewhere sees the new value once this
     * returns.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        // In theory it shouldn't be possible for prefs to be null...
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, so setStatus must run first to report
     * the right cause; filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String sourcePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
