/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * action intent at a time, and reports each outcome through local broadcasts. Each step's status
 * is kept in a volatile field and copied into private shared preferences, so other components can
 * query it statically through readStatus without a service instance. The playlist last loaded or
 * expanded is kept in a static field; an expand request builds a new playlist from that one plus
 * four string-array resources and may save it afterwards. Cancel intents are handled in
 * onStartCommand before they are queued, by flagging the service and the active loader or
 * expander.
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
 * A service based on {@link IntentService} that manages a {@link Playlist}.
 */
public class Audio531850_PlaylistManager extends IntentService {
    /**
     * Prefix shared by every broadcast action this service sends; it ends with a dot so the
     * suffixes below form the full action names.
     */
    private static final String BR_PREFIX
            = "com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.broadcast.";
    public static final String BR_PLAYLIST_LOADED = BR_PREFIX.concat("PLAYLIST_LOADED");
    public static final String BR_PLAYLIST_EXPANDED = BR_PREFIX.concat("PLAYLIST_EXPANDED");
    public static final String BR_PLAYLIST_NOT_LOADED = BR_PREFIX.concat("PLAYLIST_NOT_LOADED");
    public static final String BR_PLAYLIST_SAVED = BR_PREFIX.concat("PLAYLIST_SAVED");
    public static final String BR_GENERIC_ERROR = BR_PREFIX.concat("ERROR");

    /**
     * Prefix for request actions and, with its trailing dot removed, the shared preferences file
     * name.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps051.Audio531850.PlaylistManager.";
    // extras use a prefix that differs from the one of the actions
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX.concat("action.LOAD");
    private static final String ACTION_EXPAND = PREFIX.concat("action.EXPAND");
    private static final String ACTION_SAVE = PREFIX.concat("action.SAVE");
    private static final String ACTION_CANCEL = PREFIX.concat("action.CANCEL");
    private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
    private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
    /**
     * One day: 1000 * 3600 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600L * 24L;
    /**
     * Drops the trailing dot of PREFIX, so the preferences file name ends in "PlaylistManager".
     */
    private static final String SHARED_PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is seen by the next one and by
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader and expander are volatile fields, not locals, so that onStartCommand and onDestroy on
     * the main thread can cancel the job the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset, so it also affects intents still queued for this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast below depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio531850_PlaylistManager() {
        super("Audio531850_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent loadIntent
                = new Intent(ACTION_LOAD, null, packageContext, Audio531850_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist read from the file, or null when it is stale, missing, failed or
     * cancelled, setting the matching status on each path. A cancelled load that did not fail
     * leaves the status as LOADING; onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before load, so age is measured against when loading started.
                long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = currentMillisecs - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds the limit and the playlist is STALE. A negative age, meaning a
                    // timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent makes this the current
                    // playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException ffe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // returns the status as saved in the shared preferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            // valueOf needs the stored text to be an enum constant name, which setStatus always
            // writes.
            result = PlaylistStatus.valueOf(sharedPreferences
                    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets another component supply the base playlist that an expand action works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio531850_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Null or empty input is reported as ERROR_SAVING without touching storage. The playlist is
     * wrapped in a loader kept in the field, which onDestroy leaves running while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BR_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) { // sets the status, both in memory and in the
        // shared preferences
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(STATUS_KEY, newStatus.name());
        // commit writes synchronously, so the stored status is already updated when the following
        // broadcast goes out and a receiver calls readStatus.
        editor.commit();
    }


    /**
     * Sends the current status name with the error, so setStatus must be called first for
     * receivers to learn which step failed.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BR_GENERIC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the currently loaded playlist, if any, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the in-memory field, so they work from
     * any component even when no instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, which broadcasts every result through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load by setting the loader state directly, but leaves a
        // save to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // don't interrupt if we're saving the playlist
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a load rejects playlists older than one day; createLoadIntent
                // always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that finished loading
                // is still discarded if a cancel arrived meanwhile. The && terms bind tighter than
                // the ||.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    // broadcast success
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BR_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist changes only on a successful load.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // broadcast failure
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BR_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; it fails with
                // ERROR_EXPANDING if nothing has been loaded or set.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    final String basePlaylistId = basePlaylist.id;
                    // Each id defaults to 0 when absent, which is not a valid resource id, so
                    // callers are expected to supply all four arrays.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes the empty-string test: with the save extra
                    // true, saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING
                    // for the null name.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the base id and folder, and the lines below copy
                            // the remaining metadata, so the expanded playlist keeps the base
                            // playlist's identity.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;
                                expander.author = basePlaylist.author;
                                expander.sourceUrl = basePlaylist.sourceUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during expand wins over any result it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the expanded playlist, which currentPlaylist
                            // becomes below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BR_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED before SAVED or a save error.
                            if (saveAfterExpanding){
                                savePlaylist(expandedPlaylist,fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; cancellation is completed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so it can interrupt work
                // that onHandleIntent is doing right now. The cancel intent is still passed to
                // super below and later reaches onHandleIntent as a no-op.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
