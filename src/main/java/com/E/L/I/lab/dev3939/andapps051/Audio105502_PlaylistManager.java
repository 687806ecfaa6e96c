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
 * An [IntentService] subclass that loads, expands and saves playlists on a background thread
 * and reports the results to the UI through local broadcasts.
 */
public class Audio105502_PlaylistManager extends IntentService {

    // Intent actions, broadcast actions, extra keys and preference keys

    private static final String PACKAGE_PREFIX =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.";

    /**
     * Action strings are matched with equals() in onHandleIntent and onStartCommand, so any sender
     * must use these exact values.
     */
    private static final String ACTION_LOAD =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.action.CANCEL";

    /**
     * Results go out only through the LocalBroadcastManager, so receivers must register there and
     * match these exact action strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix than PACKAGE_PREFIX, so senders must use these constants
     * rather than build keys from getPackagePrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted here so the static helpers can query it without a reference to the
     * running service.
     */
    private static final String PREFERENCES =
            "com.E.L.I.lab.dev3939.andapps051.Audio105502.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). readStatus parses it with valueOf, so a stored value that no
     * longer names a constant makes it throw IllegalArgumentException.
     */
    private static final String PREFS_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;

    // Playlists

    private static Playlist loadedPlaylist = null;
    /**
     * Written by the worker thread and read on the main thread to cancel work in flight, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Set once a cancel request has been received
    private volatile boolean cancelled;

    // Broadcasts results to the UI

    private LocalBroadcastManager broadcastManager;

    /**
     * Instantiates a background [IntentService] for playlist management tasks.
     */
    public Audio105502_PlaylistManager() {

        // The name labels the single worker thread, which handles queued requests one at a time in
        // arrival order.
        super("Audio105502_PlaylistManager");

        // Only the field is set. The service has no base Context before it is attached, so the
        // stored preference keeps its earlier value until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;

    }

    /**
     * Returns an [Intent] for invoking the request to start the preliminary playlist parsing and loading.
     *
     * @param context the Context in which the action will be executed
     * @param fileName the name of the playlist file
     * @return an IntentService Intent with the default action to load the given playlist file
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        // An explicit component intent, so it reaches only this service whatever the action.
        final Intent serviceIntent = new Intent(ACTION_LOAD,
                                                null,
                                                context,
                                                Audio105502_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);

        // A max age of zero disables the staleness check, so the playlist is always loaded

        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;

    }

    /**
     * Loads a playlist from the given file, unless it is older than the given maximum age.
     *
     * @param fileName the File containing the playlist to be loaded
     * @param maxAgeMilliseconds the maximum age of the playlist, or zero for no limit
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMilliseconds) {

        // Returns null on cancel, loader failure, staleness, a missing file or an I/O error. A
        // cancelled loader leaves the status unchanged, so it stays as the caller set it. A failed
        // one sets ERROR_LOADING.
        Playlist loadedPlaylist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {

            // Example: with a limit of 86400000, a timestamp 90000000 ms before currentTime is
            // over the limit and STALE. A timestamp after currentTime gives a negative age and is
            // also STALE.
            try {

                // Get and keep track of the current system time for subsequent age calculations

                final long currentTime = System.currentTimeMillis();

                // Read the given playlist file into the loader

                this.playlistLoader.load(this, fileName);

                // If the loader was cancelled or failed, bail out of the playlist loading sequence now

                if (this.playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) return loadedPlaylist;

                // Compute the age of the loaded playlist, in milliseconds

                final long lastModifiedElapsedTime = (currentTime - this.playlistLoader.timestamp);

                // A negative age or one beyond the given maximum marks the playlist as stale

                if (maxAgeMilliseconds > 0L && (lastModifiedElapsedTime < 0L || lastModifiedElapsedTime > maxAgeMilliseconds)) {

                    // A stale playlist never reaches AudioService. The caller then broadcasts
                    // NOT_LOADED carrying STALE.
                    setStatus(PlaylistStatus.STALE);

                    return null;

                }

                // Retrieve the Playlist instance associated with the Loader instance and flag its status as fresh

                loadedPlaylist = this.playlistLoader.read(this);
                // FRESH is stored before AudioService is notified, so a status check made from
                // that call already sees it.
                setStatus(PlaylistStatus.FRESH);

                // Hand the loaded playlist to AudioService

                AudioService.onPlaylistLoaded(loadedPlaylist);

            } catch (FileNotFoundException ignored) {

                // This catch must stay ahead of the IOException one. FileNotFoundException is its
                // subclass, so it would otherwise be unreachable, which is a compile error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException error) {

                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return loadedPlaylist;

    }

    /**
     * Returns the current processing status for this service.
     *
     * @param context the ContextWrapper for the activity from which this check is invoked
     * @return a PlaylistStatus instance representing the service's current state
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {

            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    /**
     * Returns the loaded and parsed version of the current playlist.
     *
     * @return a Playlist instance containing all current playlist track entries
     */
    static Playlist getLoadedPlaylist() {

        // Static, so it outlives this service instance and is shared across the process. It stays
        // null until a load or expansion succeeds or setLoadedPlaylist is called.
        return Audio105502_PlaylistManager.loadedPlaylist;

    }

    /**
     * Returns the common prefix of the actions and broadcasts of this service.
     *
     * @return a String ending in a dot, which the extra keys do not start with
     */
    public static String getPackagePrefix() {

        return PACKAGE_PREFIX;

    }

    /**
     * Assigns the current playlist instance.
     *
     * @param playlist a Playlist instance
     */
    static void setLoadedPlaylist(final Playlist playlist) {

        Audio105502_PlaylistManager.loadedPlaylist = playlist;

    }

    /**
     * Checks to see if the current service instance is expanding a playlist.
     *
     * @param context the ContextWrapper for the activity from which this check is invoked
     * @return a boolean indicating whether the service is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {

        // Based on the persisted status, not this.status, so it needs no service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);

    }

    /**
     * Checks to see if the current service instance is currently loading or expanding a playlist.
     *
     * @param context the ContextWrapper for the activity from which this check is invoked
     * @return a boolean indicating whether the service is currently loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * Checks to see if the current service instance is currently saving or expanding a playlist.
     *
     * @param context the ContextWrapper for the activity from which this check is invoked
     * @return a boolean indicating whether the service cannot currently be disrupted due to an expansion or save operation
     */
    static boolean isBusy(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * Saves a Playlist instance to the given file.
     *
     * @param playlist a Playlist instance containing one or more playlist tracks
     * @param fileName the name of the file to be used for saving this playlist
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName) {

        // A missing playlist or a null or empty name fails before SAVING is recorded. The file
        // name is added to the error broadcast only when it is non-null.
        if (playlist == null || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // The loader also does the save. onDestroy's SAVING check is what keeps this write from
        // being cancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (this.playlistLoader == null) return;

        try {

            this.playlistLoader.save(this, fileName);
            // SAVED is stored before the broadcast, so receivers calling readStatus see the final
            // state.
            setStatus(PlaylistStatus.SAVED);

            // Tell the UI that the playlist has been saved

            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, fileName);

            this.broadcastManager.sendBroadcast(resultIntent);

        } catch (IOException ex) {

            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        }

    }

    /**
     * Updates the current status for this service instance and stores it in the shared preferences.
     *
     * @param status the current value to be stored to the SharedPreferences object for this app
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is set first so that broadcastError, which reads it, reports this value even
        // if the preference write is skipped.
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so readStatus called elsewhere sees the value
                // once this returns.
                editor.commit();

            }

        }

    }

    /**
     * Broadcasts an error of some sort (not necessarily one associated with an external operation
     * like saving or loading a playlist file) to the user interface.
     *
     * @param fileName the file name used for the most recent local operation (parsing, loading, saving) executed by this service
     * @param playlistId the ID (useful only for expansion operations) associated with this error report
     */
    private void broadcastError(final String fileName,
                                final String playlistId) {

        final Intent resultIntent = new Intent();

        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads this.status, so callers must call setStatus before broadcastError. It is non-null
        // because it starts as UNKNOWN and every setStatus call here passes a constant.
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) resultIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(resultIntent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any request is handled. Every result broadcast relies on this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left running so the file write is not cut off. Only a load is
        // cancelled here.
        if (this.status != PlaylistStatus.SAVING) {

            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {

                // The loader is cancelled by setting its state directly. The expander is cancelled
                // through cancel().
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {

            this.playlistExpander.cancel();

        }

        super.onDestroy();

    }

    /**
     * Process the playlist management request that was supplied via an Intent when this IntentService was started.
     *
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // The platform may pass null when it restarts the service. Such a request is ignored.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before validation, so isLoading reports true briefly even for a
            // request rejected just below.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to a one-day limit. createLoadIntent always sends 0,
            // which disables the check.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (fileName == null || "".equals(fileName)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

                return;

            }

            final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

            // Checked after loading, so a cancel overrides any result and the static playlist is
            // not replaced.
            if (this.cancelled ||
                (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

                return;

            }

            // Notify locally registered receivers of the result

            if (loadedPlaylist == null) {

                // Create a new Intent and set its action then send it to the appropriate handler instance

                final Intent resultIntent = new Intent();
                // EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                resultIntent.putExtra(EXTRA_FILENAME, fileName);

                this.broadcastManager.sendBroadcast(resultIntent);

                return;

            } else {

                // Create a new Intent and set its action then send it to the appropriate handler instance

                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The process-wide playlist is replaced before broadcasting, so receivers can read
                // it through getLoadedPlaylist.
                Audio105502_PlaylistManager.loadedPlaylist = loadedPlaylist;
                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                this.broadcastManager.sendBroadcast(resultIntent);

            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever the last load or expansion left in the static field.
            final Playlist playlistToExpand = loadedPlaylist;
            final Playlist expandedPlaylist;

            String expandedPlaylistId = null;

            if (playlistToExpand == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;

            } else {

                expandedPlaylistId = playlistToExpand.id;

            }

            // Callers must supply all four array ids. 0 is never a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedSaveFileName = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs the flag and a name other than "". A null name passes this test and is
            // rejected later in savePlaylist.
            final boolean saveAfterExpanding = (!"".equals(expandedSaveFileName)
                                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (this.cancelled) {

                expandedPlaylist = null;

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);

                return;

            } else if (playlistToExpand == null) {

                expandedPlaylist = null;

            } else {

                // Expand the playlist from the resource arrays named in the Intent

                final Resources resources = getResources();

                if (resources == null) {

                    expandedPlaylist = null;

                } else {

                    this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

                    if (this.playlistExpander == null) {

                        expandedPlaylist = null;

                    } else {

                        // Retrieve the expanded file names, titles, descriptions, and track types

                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Some extra property initialization

                        this.playlistExpander.sourceUrl = playlistToExpand.sourceUrl;
                        this.playlistExpander.category = playlistToExpand.category;
                        this.playlistExpander.author = playlistToExpand.author;
                        this.playlistExpander.description = playlistToExpand.description;

                        // Expand the loaded Playlist instance based on the Resources-derived arrays

                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                                .build();

                    }

                }

            }

            // Cancellation is checked first, so a cancel arriving during expand() is reported even
            // if a playlist was built.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);

            } else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, the static field and the broadcast all get the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Notify locally registered receivers of the result

                // Create a new Intent and set its action then send it to the appropriate handler instance

                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The process-wide playlist is replaced, so a later ACTION_SAVE writes the
                // expanded version.
                loadedPlaylist = expandedPlaylist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                this.broadcastManager.sendBroadcast(resultIntent);

                // Save the expanded playlist immediately if so requested

                if (saveAfterExpanding) savePlaylist(expandedPlaylist, expandedSaveFileName);

            } else {

                // Reached when resources or the expander were unavailable, or expansion produced
                // null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);

            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves the static playlist, as set by the most recent load or expansion.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand()

        }

    }

    /**
     * Cancels any running load or expansion as soon as a cancel request arrives.
     *
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {

        // This runs on the main thread as soon as the intent is delivered. A cancel therefore
        // reaches work already running in onHandleIntent instead of waiting behind it in the
        // queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            this.cancelled = true;

            if (this.playlistLoader != null) {

                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

            if (this.playlistExpander != null) this.playlistExpander.cancel();

            // stopSelf() without a start id stops the service even while other requests are
            // queued.
            stopSelf();

        }

        // The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

}
