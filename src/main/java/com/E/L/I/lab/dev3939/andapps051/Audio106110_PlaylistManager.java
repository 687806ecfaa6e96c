/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome as a local broadcast. onHandleIntent takes ACTION_LOAD, ACTION_EXPAND and
 * ACTION_SAVE requests one at a time. onStartCommand sees ACTION_CANCEL on the main thread before
 * it is queued, so it can flag the running loader or expander. A successful load or expansion is
 * kept in the static currentPlaylist, which later expand and save requests read, so those need a
 * prior load or a setCurrentPlaylist call. Every status change goes through setStatus, which keeps
 * it in a volatile field and in private SharedPreferences, so the static readStatus helpers can
 * query it from other components.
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

public class Audio106110_PlaylistManager extends IntentService {

    /**
     * Prefix shared by all broadcast actions this service sends; receivers filter on the full
     * names below.
     */
    static final String PREPEND_BROADCAST_TO = "com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = PREPEND_BROADCAST_TO + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREPEND_BROADCAST_TO + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREPEND_BROADCAST_TO + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREPEND_BROADCAST_TO + ".PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = PREPEND_BROADCAST_TO + ".ERROR";
    /**
     * Extras used in both requests and broadcasts; EXTRA_STATUS always holds a PlaylistStatus
     * name() string.
     */
    static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.PLAYLIST_ID";


    // intent actions this service handles, with the extras they use
    static final String PREPEND_ACTION_TO = "com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.action";
    static final String ACTION_LOAD = PREPEND_ACTION_TO + ".LOAD"; // (.filename, .max_age_milliseconds)
    static final String ACTION_EXPAND = PREPEND_ACTION_TO + ".EXPAND"; // (.files_res_id, .titles_res_id, .descriptions_res_id, .track_types_res_id, .save_after_expanding, .filename)
    static final String ACTION_SAVE = PREPEND_ACTION_TO + ".SAVE"; // (.filename)
    static final String ACTION_CANCEL = PREPEND_ACTION_TO + ".CANCEL";

    /**
     * Static, so it outlives a destroyed service instance for as long as the class stays loaded,
     * letting an expand or save handled by a later instance find the playlist.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread in onHandleIntent writes these while onDestroy and
     * onStartCommand read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which the framework runs before any intent is delivered, so every broadcast
     * path can use it.
     */
    private LocalBroadcastManager localBroadcastManager;


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Uses the in-memory status; while saving, the loader field holds the saving loader, so it
        // is left alone.
        if (status != PlaylistStatus.SAVING) {
            // interrupt a running load, but don't mess up an in-progress save
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // interrupt a running expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * A max age of 0 accepts the stored playlist however old it is.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        // The max age is set explicitly, so the one-day default in onHandleIntent never applies to
        // intents built here.
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio106110_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time; each branch sets
        // LOADING, EXPANDING or SAVING first so readStatus callers see work in progress.
        String action;
        String filename;
        long maxAgeMilliseconds;
        Playlist playlist;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // defaults to one day
                    maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any cancel flag wins over a loaded result, so a playlist read just before
                    // the cancel is discarded and currentPlaylist stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(in);
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing loaded.
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(in);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the last loaded or set playlist; with none, the request
                // fails with ERROR_EXPANDING and no ids.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured before expansion so the error broadcasts below carry the source
                    // playlist's id.
                    String playlistId = playlist.id;
                    // Callers must supply all four array resource ids; an absent extra reads as 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion began returns early without touching
                    // currentPlaylist or AudioService.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the playlist's id and folder, and the fields
                            // copied below carry its source URL, description and category over.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                // The four arrays go to expand in the order files, titles,
                                // descriptions, track types; build() then produces the new
                                // Playlist.
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] trackTypes = res.getStringArray(track_types_res_id);
                                expander.sourceUrl = playlist.sourceUrl;
                                expander.description = playlist.description;
                                expander.folder = playlist.folder;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else expandedPlaylist = null;
                        }
                        else expandedPlaylist = null;
                    }
                    else expandedPlaylist = null;
                    // A cancel during expansion shows in the expander's state and wins over any
                    // result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and the broadcast carries its
                        // id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so a receiver calling getCurrentPlaylist gets
                        // the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(in);
                        // The save runs after the EXPANDED broadcast on the same thread, so
                        // receivers see EXPANDED before SAVED or an error.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do in here; onStartCommand was called and did it while this service was running
            }
        }
    }

    /**
     * Each call stores a new loader in the field, so onDestroy and a cancel act on the current
     * load. Returns the playlist only when it was read and passed the age check, otherwise null
     * with the status set to say why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now is taken before load, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with the status unchanged, and onHandleIntent then
                // reports the cancel. A failed one returns null with ERROR_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                // Example: now 1,000,000 and timestamp 900,000 give age 100,000; a max age of
                // 86,400,000 accepts it, 50,000 marks it STALE, and 0 skips the check.
                long age = now - loader.timestamp;
                // a positive max age rejects playlists that are too old or stamped in the future
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the age check passes.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent's cancel check and
                // before currentPlaylist is set.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy acts on
     * the save. Success broadcasts SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all reach ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent in = new Intent();
                in.setAction(BROADCAST_PLAYLIST_SAVED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(in);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * the service is not running; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String stringValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(stringValue);
            }
        }
        return value;
    }
    /**
     * These helpers each make one readStatus call and compare the result, so they share its
     * behaviour when nothing is stored.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The parameter shadows the field, hence this.status. commit() writes synchronously, so a
     * readStatus call from another component right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as it is at send time, so each caller sets the status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ACTION_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) in.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(in);
    }

    /*
     * A cancel request is handled here at once, not queued behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread as the intent arrives, while onHandleIntent may still be
        // busy: sets the cancelled flag, marks the loader and expander cancelled, and asks the
        // service to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The super call still queues the intent, so onHandleIntent later receives ACTION_CANCEL
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Ends at the dot before "action" and "broadcast", so it is a prefix of both the action names
     * and the broadcast names.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps051.Audio106110.PlaylistManager.";
    }

    public Audio106110_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio106110_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that later expand and save requests act on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
