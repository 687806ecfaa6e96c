/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls an AudioService that it binds in onStart and unbinds in onStop.
 * Playback commands reach the service as Intents sent with startService, and the service answers
 * with local broadcasts that AudioServiceReceiver turns into seek bar, time, title and button
 * updates. Expandable playlists are loaded, expanded and saved by the Audio105775_PlaylistManager
 * service, which passes the Playlist through its static current playlist and reports back to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and copied to
 * both the screen playlist and the service playlist. The row menu adds caching, a track info
 * dialog, sharing, and setting a track as a sound, behind permission checks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity registers itself as the click listener for the control buttons and as both
 * listeners of PlaylistAdapter. Button taps therefore arrive in onClick, row taps in onTrackClick,
 * and row menus in onCreateTrackContextMenu, and a menu choice comes back through
 * onContextItemSelected.
 */
public class Audio105775 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ItemMenuListener {

    private static boolean firstRun = true;

    /**
     * Shared by all instances. isParentReachable asks it whether this activity's theme passes the
     * "material" check.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Fallback for getPlaylistMode and getRepeatMode. It is used only when no preferences object
     * is available and neither the screen playlist nor the service supplies a mode.
     */
    private static final Playlist.PlaylistOrder DEFAULT_SHUFFLE_MODE = Playlist.PlaylistOrder.SEQUENTIAL;

    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a parked sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Request codes 1 to 3 record which sound slot the user picked. They double as runtime
     * permission request codes and are turned into RingtoneManager types wherever a request is
     * resumed.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;

    private static final int REQUEST_CODE_NOTIFICATION = 2;

    private static final int REQUEST_CODE_ALARM = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group to choose the action,
     * while the item id carries the list row.
     */
    private static final int GROUP_ID_RINGTONE = 1;

    private static final int GROUP_ID_NOTIFICATION = 2;

    private static final int GROUP_ID_ALARM = 3;

    private static final int GROUP_ID_SHARE = 4;

    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final int GROUP_ID_CACHE_TRACK = 11;

    private static final int GROUP_ID_DOWNLOAD_TRACK = 12;

    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;

    private static final int GROUP_ID_PLAY_TRACK = 14;

    private static final int GROUP_ID_CACHE_TRACK_AND_PLAY = 15;

    private static final int GROUP_ID_PAUSE_CACHED_TRACK = 16;

    private static final int GROUP_ID_STOP_CACHED_TRACK = 17;

    private static final int GROUP_ID_RESTART_CACHED_TRACK = 18;

    private static final int GROUP_ID_DELETE_CACHED_TRACK = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key changed on one
     * side only would silently drop that piece of state on recreation.
     */
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String STATE_KEY_NEED_REFRESH = "NeedRefreshAction";

    private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_KEY_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Folder handed to every PlaylistExpander built in this class.
     */
    private static final String STORAGE_PATH = "Audio105775/playlist_549618_57219_105775";

    /**
     * File name sent to the PlaylistManager for load and save. It is also used to build the reload
     * intent attached to cache-and-play downloads.
     */
    private static final String PLAYLIST_FILENAME = "Audio105775_playlist.json";

    /**
     * When the cache service connects, the cache is switched to CACHE_FILENAME first, and then
     * mergeAndDelete is called with LEGACY_CACHE_FILENAME.
     */
    protected static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String LEGACY_CACHE_FILENAME = "Audio105775_cache.dat";

    int appNameId = -1;

    /**
     * Stores the current playlist.
     */
    private Playlist playlist;

    /**
     * Shared preferences filename for storing user settings.
     */
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps051.AudioActivity";

    /**
     * Keys in the PREFS_NAME file for the two modes. Each value is the enum constant's name() and
     * is read back with valueOf.
     */
    private static final String KEY_PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String KEY_PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Keys written by savePlaybackState into getPreferences, which is the activity's own file and
     * separate from PREFS_NAME. In this class only KEY_PREF_LIST_INDEX is read back, by
     * refreshList.
     */
    private static final String KEY_PREF_LAST_TRACK = "currentTrack";

    private static final String KEY_PREF_LIST_INDEX = "listIndex";

    private static final String KEY_PREF_PLAYER_STATE = "playerState";

    /**
     * Background cache reconciliation task. onStop cancels it and sets it to null.
     */
    private Audio105775.CacheSyncTask cacheTask;

    /**
     * Content of track info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog. It is saved from the live view on recreation and reset
     * to 0 whenever a newly loaded track is shown.
     */
    int trackInfoScrollY;

    /**
     * Text shown by the info dialog. showTrackInfo or TrackInfoLoadCallback fills these before
     * showDialog(2), and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while the info dialog should be visible. Its OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. A value restored in
     * onCreate counts as an open request and turns off the timed playlist refresh.
     */
    AudioItem pendingItem;

    /**
     * Loader for the pending item. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;

    /**
     * Compared with a stream URI by isNewBadHtml, and carried through the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Reads the shuffle order from PREFS_NAME, with SEQUENTIAL as the default when the key is
     * absent. Enum.valueOf never returns null; it throws IllegalArgumentException for a stored
     * name that is not a constant. The fallback chain below therefore runs only when getPrefs
     * returns null.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        android.content.SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder mode = null;

        if (prefs != null) {
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString(KEY_PREF_SHUFFLE_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = DEFAULT_SHUFFLE_MODE;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getPlaylistMode, but for the repeat mode, with OFF as the default when
     * nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        android.content.SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = DEFAULT_REPEAT_MODE;
            }
        }

        return mode;
    }

    /**
     * Starts the PlaylistManager LOAD action for PLAYLIST_FILENAME and passes maxAgeMillis through
     * unchanged. The outcome arrives later in PlaylistManagerReceiver, which adopts the playlist
     * on PLAYLIST_LOADED and falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.action.LOAD",
                null,
                this,
                Audio105775_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Builds a Playlist from a PlaylistExpander that carries the folder, automatic save mode, the
     * stored modes and this class name as id, and sets it as the manager's current playlist. It
     * then starts the EXPAND action with the resource array ids for files, titles, descriptions
     * and types, asking for a save afterwards. The spinner shown by updateRefreshMenu is hidden
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio105775_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = STORAGE_PATH;
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio105775_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID", R.array.Audio105775_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio105775_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio105775_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio105775_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        updateRefreshMenu();
    }

    /**
     * Sets the screen playlist as the manager's current playlist and starts the SAVE action for
     * PLAYLIST_FILENAME. It is called from onStop for expandable playlists that the manager is not
     * already saving or expanding, and again after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.action.SAVE",
                null,
                this,
                Audio105775_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio105775_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's own preferences. It does nothing until onCreate has created the layout manager,
     * and it skips the playlist values when no playlist exists yet.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen. Storing 0 makes refreshList scroll to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(KEY_PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_PREF_LAST_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the RecyclerView, creating the PlaylistAdapter on first use and
     * swapping its playlist afterwards, then scrolls to the row saved by savePlaybackState. Auto
     * play follows. An explicit autoPlayTrack row is tried once and cleared, and otherwise
     * autoPlayPending plays row 0. Either one starts only if the service is stopped, or paused on
     * a different playlist, so a running or paused session of this list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio105775));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist and a connected service the auto-play flags are left as they are, so
        // onServiceConnected can act on them later. In onCreate audioService is still null, so
        // this block is skipped there.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrent = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrent = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached from both branches. The pending flag is dropped even when playTrack was
            // skipped because the service was already busy.
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles a loaded or expanded playlist with the service's playlist and then hands it to
     * the service. If the service list does not match the screen list but isSameAs the saved one,
     * the current track is carried over. The service index is kept while it still points at the
     * playing item; otherwise the playing item is searched for in the saved list, first with
     * indexOf and then by URI. If the service holds a different playlist, the method returns
     * without touching the service.
     */
    private void mergePlaylist(Playlist savedPlaylist) {
        if (audioService != null && savedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(savedPlaylist)) {
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Find the current track in the saved playlist.
                            AudioItem trackToFind = audioService.getCurrentItem();
                            if (trackToFind != null) {
                                trackIndex = savedPlaylist.indexOf(trackToFind);
                                if (trackIndex == -1) {
                                    trackIndex = savedPlaylist.indexOfUri(trackToFind.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        // Only an index that isValidIndex accepts is applied. A -1 from a missing
                        // or unfound item leaves the saved list's own current index in place.
                        if (savedPlaylist.isValidIndex(trackIndex)) {
                            savedPlaylist.setCurrentIndex(trackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copies the service's playback state onto the saved playlist. This also happens
                // when the service list already matches the screen list.
                savedPlaylist.playbackState = audioService.getState();
            }

            // Hand the merged playlist to the service.
            audioService.setPlaylist(savedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The ServiceConnection object used to bind to AudioService.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, and restarts the blinker if this playlist is
        // paused in the service. It then reconciles playlists. An empty service list receives the
        // screen playlist. If the service holds the same playlist, the screen adopts the service's
        // object so both share one index and state. Auto play from onCreate runs here, because
        // refreshList could not run it before the bind finished.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service is established.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Update playlist if service already has one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist in service is empty, so replace it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                } else {
                    // Assigning the service's instance makes the screen and the service share one
                    // Playlist object from here on. The adapter is given that object as well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;

                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playlist);
                        }
                    }
                }

                // Unlike refreshList, auto play here does not check whether the service is stopped
                // or paused before calling playTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored preferences, not from the service's modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly.
            serviceBound = false;
        }
    };

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the service is playing. It returns whether anything changed, so onPostExecute can
     * redraw the list. It reads the activity's playlist and services from a worker thread and
     * stops early once cancelled. activity is not set by a constructor and must be assigned before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio105775 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheListDirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled, every record flagged as downloaded fails the check below
                // and is demoted.
                boolean keepAudioCache = CachePreferences.isEnabled();
                // When this is true, QUEUED records for downloadable, non-live items are requested
                // from the cache service below.
                boolean startDownloading = CachePreferences.isWifiOnly();
                boolean playingUiPlaylist = false;
                boolean playingSrcPlaylist = false;
                // Placeholder for "nothing playing". It is replaced only when the service plays
                // this screen's playlist.
                AudioItem playingTrack = AudioItem.empty();

                // With a service, each row is also compared with the playing track. The else
                // branch below repeats only the on-disk checks.
                if (activity.audioService != null) {
                    playingUiPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingUiPlaylist) {
                        playingTrack = activity.audioService.getCurrentItem();
                    }

                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }

                        String playlistItemUri = currentItem.uri;
                        // Recomputed for every row. It is true only for the row that holds the
                        // service's current item.
                        playingSrcPlaylist = currentItem.isSameItem(playingTrack);
                        if (activity.audioCacheService.hasItem(playlistItemUri)) {
                            // Cached item found.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                            // A record flagged downloaded is demoted when caching is off, its
                            // local path is null or empty, or the file at getLocalPath is missing.
                            if (cacheItem.downloaded) {
                                boolean downloaded = false;
                                if (keepAudioCache) {
                                    downloaded =
                                            activity.audioCacheService != null
                                                    && cacheItem.localPath != null
                                                    && cacheItem.localPath.length() > 0
                                                    && (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists());
                                }

                                if (!downloaded) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, false);
                                    cacheListDirty = true;
                                }
                            } else {
                                // A record not flagged downloaded but with status DOWNLOADED is
                                // re-flagged if its file exists and is reset to NONE otherwise.
                                // Either way the list is marked dirty.
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepAudioCache) {
                                        exists =
                                                activity.audioCacheService != null
                                                        && cacheItem.localPath != null
                                                        && cacheItem.localPath.length() > 0
                                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists());
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(playlistItemUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    cacheListDirty = true;
                                }
                            }

                            CacheItem.CacheItemStatus state = cacheItem.status;
                            // State read from the record fetched before the updates above.
                            if (startDownloading && state == CacheItem.CacheItemStatus.QUEUED) {
                                if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(currentItem.uri);
                                }
                            } else if (state == CacheItem.CacheItemStatus.PLAYING
                                    || state == CacheItem.CacheItemStatus.STREAMING) {
                                if (!playingUiPlaylist || !playingSrcPlaylist) {
                                    // The cached item doesn't match the playing track, so set its
                                    // status to STOPPED.
                                    activity.audioCacheService.updateStatus(playlistItemUri, CacheItem.CacheItemStatus.STOPPED);
                                    cacheListDirty = true;
                                }
                            }
                        }

                        // For the playing row the record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged while stopped.
                        if (playingUiPlaylist && playingSrcPlaylist) {
                            if (activity.audioService.isPlaying()) {
                                // Mark the playing item as STREAMING or PLAYING.
                                CacheItem.CacheItemStatus status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;

                                activity.audioCacheService.updateStatus(playlistItemUri, status);
                                cacheListDirty = true;
                            } else if (activity.audioService.isPaused()) {
                                // If media player is paused, set cached item's status to PAUSED.
                                activity.audioCacheService.updateStatus(playlistItemUri, CacheItem.CacheItemStatus.PAUSED);
                                cacheListDirty = true;
                            }
                        }
                    }
                } else {
                    // No service: the same on-disk reconciliation as above, without any play-state
                    // handling or download requests.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }

                        String playlistItemUri = currentItem.uri;
                        if (activity.audioCacheService.hasItem(playlistItemUri)) {
                            // Cached item found.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                            if (cacheItem.downloaded) {
                                boolean downloaded = false;
                                if (keepAudioCache) {
                                    downloaded =
                                            activity.audioCacheService != null
                                                    && cacheItem.localPath != null
                                                    && cacheItem.localPath.length() > 0
                                                    && (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists());
                                }

                                if (!downloaded) {
                                    activity.audioCacheService.setDownloaded(playlistItemUri, false);
                                    cacheListDirty = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (keepAudioCache) {
                                        exists =
                                                activity.audioCacheService != null
                                                        && cacheItem.localPath != null
                                                        && cacheItem.localPath.length() > 0
                                                        && (new File(activity.audioCacheService.getLocalPath(cacheItem.localPath)).exists());
                                    }

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(playlistItemUri, CacheItem.CacheItemStatus.NONE);
                                    }

                                    cacheListDirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed here and unboxed in onPostExecute.
            return new Boolean(cacheListDirty);
        }

        /**
         * Runs on the main thread. It redraws the whole list only when the pass finished
         * uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean refresh = ((Boolean)result).booleanValue();

            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tints the shuffle button with the on colour for SHUFFLE and the off colour otherwise. The
     * SHUFFLE case changes only the tint and keeps the current drawable. The other cases also
     * reset the drawable to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen playlist and to the service's playlist, stores it under
     * KEY_PREF_SHUFFLE_MODE and updates the indicator. Switching to SHUFFLE shuffles the screen
     * list. The service list is shuffled too unless hasSameOrder reports that it already has the
     * screen list's order. Switching to SEQUENTIAL only sets the order field. A null or empty
     * toastMessage, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and
     * differ only in tint, on versus off colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode through the service's setter and on the screen playlist, stores it under
     * KEY_PREF_REPEAT_MODE and updates the indicator. Unlike setPlaylistMode, this method does not
     * touch the service's playlist object directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Base Activity Overrides.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate builds the controls, restores saved fields, reads the auto-play extras, and
        // then loads, expands or builds the playlist. Ads and colours come last. The audio service
        // itself is bound later, in onStart.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio105775_activity_title);

        // The control strip is a ViewStub inflated with music_controls. With NO_ID the inflated
        // root keeps the id from its layout, which onToolbarSwatchReady later finds as a
        // LinearLayout.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up music control buttons.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up shuffle and repeat indicators
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up RecyclerView and its LayoutManager.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true); // Optimize for the case where the layout doesn't change
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks a value not yet resolved. It is later passed to AppInfo.getAppName for share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Set when an info request was in flight at save time. Together with showingTrackInfo, it
        // turns off the timed refresh below.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. statusText is shown again through
            // setTrackTitle so the title survives rotation.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A restored refreshSpinning means the spinner should start once onCreateOptionsMenu
            // finds the refresh item.
            refreshSpinning = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        /* An index number may be passed in (>= 0) to start the playlist automatically.
        When the activity is recreated, no play action is needed, so don't set the
        pending flag in that case. */
        boolean fromNotification = false;    // True if started from the playback notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set only on a fresh launch that did not come from the playback notification. refreshList
        // or onServiceConnected consumes it.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is started here.
        if (!Audio105775_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded asynchronously through the manager. Any other
            // playlist is built synchronously from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio105775_track_types, R.array.Audio105775_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;

                boolean autoUpdateRequired = !this.showingTrackInfo && !restoredShowingTrackInfo;
                // Worked example: a first launch with no info dialog passes 86400000 to
                // loadPlaylist, while a launch that restores an open or pending info dialog passes
                // 0.
                long maxAge = autoUpdateRequired ? 86400000 : 0;

                loadPlaylist(maxAge);
            } else {
                // Create the playlist from the static lists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = STORAGE_PATH;

                expander = expander.fromResources(this, R.array.Audio105775_track_files, R.array.Audio105775_track_titles, R.array.Audio105775_track_descriptions, R.array.Audio105775_track_types);
                expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();

                // audioService is still null in onCreate, because binding happens in onStart.
                // refreshList therefore only fills the list here, and auto play waits for
                // onServiceConnected.
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the isExpandable result. On recreation
                // the restored values are kept instead.
                this.playlistExpandable =
                        this.needRefresh =
                        Playlist.isExpandable(this, R.array.Audio105775_track_types, R.array.Audio105775_track_files);
            }

            // The menu does not exist yet, so updateRefreshMenu only sets refreshSpinning, and
            // onCreateOptionsMenu starts the spinner.
            if (Audio105775_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Allow control of volume even before the playback service is contacted.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // colour is supplied.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Set content view to audio_main.xml.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request codes 1 to 3 come from checkPermissionAndSetRingtone and map to the three
     * RingtoneManager types; pendingPermTrack holds the list position. Only the first result is
     * checked, since a single permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Audio105775.REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Audio105775.REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audio105775.REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared whatever the outcome, including for request codes handled by
        // the base class.
        pendingPermRequest = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode,    // The integer request code originally supplied to
                                //  startActivityForResult(), allowing you to identify who this
                                //  result came from.
            int resultCode,     // The integer result code returned by the child activity
                                //  through its setResult().
            Intent data)        // An Intent, which can return result data to the caller
                                //  (various data can be attached to Intent "extras").
    {
        // The decision rests on canWriteSettings, not on resultCode. With permission, the parked
        // request resumes through checkPermissionAndSetRingtone, which may still ask for storage
        // permission. Without it, the request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (this.pendingPermRequest != -1 && this.pendingPermTrack != -1) {
                        checkPermissionAndSetRingtone(this.pendingPermRequest, this.pendingPermTrack);
                    }
                } else {
                    this.pendingPermRequest = -1;
                    this.pendingPermTrack = -1;
                }
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onRestart() {
        // On return to the foreground an expandable playlist is refreshed according to the
        // manager's recorded status. EXPANDED starts a new expansion and returns, SAVED starts a
        // load with a maximum age of 86400000, and any other status changes nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio105775_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause stores the list position and current track before the activity can be
        // stopped or killed.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored as a Parcelable under the key that onCreate reads back to detect
        // an open info request.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_KEY_LAST_BAD_7_HTML, this.lastBadHtml);

        // Show Track Info
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, this.refreshSpinning);
        outState.putBoolean(STATE_KEY_NEED_REFRESH, this.needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change is retaining state. onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds AudioService once per start, guarded by bindRequested so a bind still in progress
        // is not repeated. It registers three local receivers, each only if it is not already
        // registered, and onStop undoes each step. updatePlaybackUi at the end shows disabled,
        // empty controls until the service connects.
        super.onStart();
        playerType = PodcastPreferences.getStreamType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio105775.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio105775.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only if it is expandable and the manager is not currently saving
        // or expanding it.
        boolean isSavedPlaylistLocked = Audio105775_PlaylistManager.isSavingOrExpanding(this);
        if (this.playlistExpandable && !isSavedPlaylistLocked) {
            // The playlist isn't locked by the PlaylistManager service, so save it.
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested counts as well, so a bind that never connected is still undone.
        // unbindService is valid here because bindService was called with this connection.
        if (serviceBound || bindRequested) {
            // Disconnect from the audio service.
            this.unbindService(playerServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The info loader is cancelled and the service reference dropped before the base teardown,
        // and the blinker is stopped so its runnable no longer toggles the time view.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        this.statusBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no toolbar colour is available, so the strip keeps its background. The
        // foreground colour is still applied, and -1 there makes applyToolbarColors fall back to
        // the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Set music controls background to the toolbar color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * With foregroundColor -1, the on color is taken from the toolbar theme's text color, and the
     * previous value is kept when the theme attribute is missing. Any other value is used directly
     * as the on color.
     */
    private void applyToolbarColors(int foregroundColor) {
        int toolbarThemeId;
        if (foregroundColor == -1) {
            toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.shuffleRepeatColorOn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.shuffleRepeatColorOn = foregroundColor;
        }

        // The off colour starts equal to the on colour. It is replaced by the theme's secondary
        // text colour when a toolbar theme exists, with the on colour passed as the second
        // argument.
        this.shuffleRepeatColorOff = this.shuffleRepeatColorOn;
        toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.shuffleRepeatColorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.shuffleRepeatColorOn);
        }

        // Play, pause, prev, next, the title and both times take the on colour. Both indicators
        // are set to the off colour, and updateShuffleIndicator or updateRepeatIndicator later
        // switches an active one back to the on colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.shuffleRepeatColorOn);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.shuffleRepeatColorOn);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.shuffleRepeatColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.shuffleRepeatColorOff, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.shuffleRepeatColorOn);
        }
    }

    // Analytics Interface Overrides.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio105775_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Worked example: "Audio" lower-cased gives "audio", and appending "_event" returns
     * "audio_event".
     */
    private static String getEventName() {
        return new StringBuilder().append("Audio".toLowerCase()).append("_event").toString();
    }

    // Parent Interface Overrides.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme check for "material" passes.
        return themeChecker.check(this, "material");
    }

    // AdHelper.ContentAdActivity Overrides.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Activity Overrides.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Handles the control strip. Play gives the service the screen playlist and starts its
        // play action at the playlist's current index, or 0 without a playlist. Pause and stop
        // just start the matching service action. Prev and next move the screen playlist's index
        // locally when the service is not playing this playlist, and otherwise go through the
        // service.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Whatever index getCurrentIndex returns, including -1, is sent as
                    // TRACK_INDEX. A track chosen with prev or next while idle is therefore where
                    // play begins.
                    int lastTrack = 0;
                    if (playlist != null) {
                        lastTrack = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", lastTrack);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (!isPlayingCurrentPlaylist()) {
                    // Manually change the model and trigger a refresh.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // isPlayingCurrentPlaylist returned true, which also guarantees that
                    // audioService is non-null here.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    // Manually change the model and trigger a refresh.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle mode
                Playlist.PlaylistOrder mode = getPlaylistMode();
                // Any order other than SEQUENTIAL counts as on, so this toggle switches it to
                // SEQUENTIAL.
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, OFF, with a toast naming the new mode.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Creates the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. Its reference is stored so
        // updateRefreshMenu and hideRefreshSpinner can swap a progress view in and out, and a spin
        // requested before the menu existed starts here.
        if (this.needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares the menu to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so modes changed with the indicator buttons show up as
        // the checked submenu entries.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder mode = getPlaylistMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reacts to a menu item being selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share takes its text from the service when it is prepared. It uses the now-playing text
        // unless that is the no_track string, plus the URI for streamed items. Otherwise it
        // describes the playlist's current item. If both give an empty text, it falls back to the
        // app name.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    // Create shareText from the currently playing item.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamed()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                /* Save the current playback state before refreshing the list. */
                this.savePlaybackState();
                // Rebuilds the list from the resource arrays. The new playlist arrives with the
                // PLAYLIST_EXPANDED broadcast.
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                // Shuffle items are always passed on to the base class as well. Repeat items reach
                // the base class only when no playlist exists.
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists. Without one, they go
                // to the base class instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the context menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a GROUP_ID as its group, and
        // onContextItemSelected separates them again. Track info is offered only for a non-null
        // item. The sound and share entries depend on their enabled flags, and the ringtone entry
        // also needs hasTelephony.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem clickedItem = this.playlist.getItem(position);
                if (clickedItem != null) {
                    menu.setHeaderTitle(clickedItem.title);
                    menu.add(Audio105775.GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(Audio105775.GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(Audio105775.GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(Audio105775.GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(Audio105775.GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reacts to a context menu item being selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group carries the action, with -1 meaning
        // that no position was set. Each handled group returns true, and unknown groups go to the
        // base class.
        Intent intent = null;
        int position = item.getItemId();
        if (position == -1) {   // No position was set.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Cache-and-play builds a PendingIntent that plays this row in AudioService, carrying
            // the playlist id, the manager's action prefix and a PendingIntent that reloads the
            // playlist file. It is passed to the cache download as its autoplay intent.
            case Audio105775.GROUP_ID_CACHE_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep PendingIntents apart. With flags 0, an
                        // earlier matching PendingIntent would be returned with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;

                        Intent playTrackIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio105775_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE", trackTitle);
                        }

                        Intent reloadIntent = Audio105775_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playTrackIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playTrackPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is requested directly. Otherwise
                        // the same request is sent to AudioCacheService as an intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case Audio105775.GROUP_ID_DOWNLOAD_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            // Cancelling works only through a bound cache service. Without one, nothing happens.
            case Audio105775.GROUP_ID_CANCEL_DOWNLOAD:
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups simply start playback of the row.
            case Audio105775.GROUP_ID_PLAY_TRACK:
            case Audio105775.GROUP_ID_CACHE_TRACK_AND_PLAY:
                this.playTrack(position);

                getEventName();
                this.getActivityTitleForAnalytics();

                break;
            // Pause, and stop below, act only when the row is the current track of the playlist
            // the service holds. Any other row is ignored.
            case Audio105775.GROUP_ID_PAUSE_CACHED_TRACK:
                if (audioService != null && this.playlist != null) {
                    boolean selectedCurrentTrack =
                            this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if (selectedCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case Audio105775.GROUP_ID_STOP_CACHED_TRACK:
                if (audioService != null && this.playlist != null) {
                    boolean selectedCurrentTrack =
                            this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if (selectedCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            // For the current track the service seeks to 0 and the stored progress is reset. For
            // any other row only the cache progress is reset, which needs a bound cache service.
            // The list is redrawn only if a reset happened.
            case Audio105775.GROUP_ID_RESTART_CACHED_TRACK:
                if (audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    boolean selectedCurrentTrack =
                            this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(position);
                    if (selectedCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                        }

                        progressReset = true;
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(position), 0);
                            progressReset = true;
                        }
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case Audio105775.GROUP_ID_DELETE_CACHED_TRACK: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            // Stores the item and opens progress dialog 3. onPrepareDialog then picks a loader
            // based on the item's type.
            case Audio105775.GROUP_ID_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Without write-settings permission the request is parked and the system settings
            // screen offered. onActivityResult resumes it. The notification and alarm cases below
            // follow the same pattern.
            case Audio105775.GROUP_ID_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                REQUEST_CODE_RINGTONE,
                                position);
                    } else {
                        this.requestWriteSettingsPermission(
                                REQUEST_CODE_RINGTONE,
                                position);
                    }
                }

                break;
            case Audio105775.GROUP_ID_NOTIFICATION:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                REQUEST_CODE_NOTIFICATION,
                                position);
                    } else {
                        this.requestWriteSettingsPermission(
                                Audio105775.REQUEST_CODE_NOTIFICATION,
                                position);
                    }
                }

                break;
            case Audio105775.GROUP_ID_ALARM:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                REQUEST_CODE_ALARM,
                                position);
                    } else {
                        this.requestWriteSettingsPermission(
                                Audio105775.REQUEST_CODE_ALARM,
                                position);
                    }
                }

                break;
            case Audio105775.GROUP_ID_SHARE:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem sharedItem = this.playlist.getItem(position);
                        if (sharedItem != null) {
                            String shareText = this.describeItem(sharedItem);
                            // The app-name fallback applies only when describeItem returns an
                            // empty string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio105775.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Plays the track that was clicked.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            // List not populated yet.
            return;
        }

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs exist: 2 is the track info sheet built around trackInfoView, and 3
        // is the indeterminate progress dialog shown while info loads. Managed dialogs are created
        // once and reused, so per-show content belongs in onPrepareDialog.
        switch (id) {
            case 2:
                // The field is replaced whenever the dialog is created again, as after recreation,
                // so it points at the newest dialog's view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling clears the pending item, and removeDialog(3) discards the
                        // managed dialog so the next request creates a new one. With no task
                        // running, the dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 takes its text from the trackInfo fields. Each optional section (artist, album,
        // year, stream info, description) shows its heading, divider and text only for a non-empty
        // value. Dialog 3 starts a loader for pendingItem every time it is shown.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three loaders exist: MetadataLoadTask on the URI for live streams, AssetInfoTask on
            // an opened file descriptor for assets, and ChannelInfoTask on the URI for everything
            // else. Each is stored in currentTask so that cancellation can reach it.
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams get Shoutcast info only when the URI differs from lastBadHtml.
                // Otherwise the dialog opens at once with the item's title and description.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ItemMetadataCallback callback = new ItemMetadataCallback(this, audioItem);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    handler.post(new ClearTrackInfoRunnable(this, audioItem));
                    return;
                }

                this.pendingItem = audioItem;
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Worked example: folder "a/b" and uri "x.mp3" give "a/b/x.mp3". A null or
                        // empty folder leaves the uri unchanged.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed. The catch then shows the item's own title and description
                        // without loaded metadata.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                ChannelInfoTask task = new ChannelInfoTask(callback);
                currentTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item nothing is fetched; the progress dialog is removed and the
            // failure reported.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    // Utility Methods.
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // Called from loader callbacks. The UI work is posted to handler, which was created with
        // the activity and so runs on the main thread. The progress dialog is removed first, then
        // the fields are filled and dialog 2 is shown with the scroll reset to the top.
        this.currentTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if (info != null) {
                        // Identity comparison: only the exact object returned by
                        // ShoutcastInfo.empty() counts as having no data.
                        boolean success = info != ShoutcastInfo.empty();
                        if (success) {
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = info.getSongTitle();
                            // Worked example: item title "Radio" and song title "Tune" give
                            // "Radio", an empty line, then "Tune". An empty song title leaves just
                            // "Radio".
                            if (trackInfoTitle.length() > 0) {
                                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfoTitle;
                            } else {
                                trackInfoTitle = audioItem.title;
                            }

                            StringBuilder sb = new StringBuilder();
                            // A non-zero serverStatus selects the online string, and 0 selects
                            // offline. Listener counts, peak, maximum and bitrate follow on
                            // separate lines.
                            sb.append(getString(info.serverStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline));

                            sb.append(lineSeparator)
                                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));

                            sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                            sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                            sb.append(lineSeparator).append(getString(R.string.metadata_bitrate, info.bitrate));

                            shoutcast = sb.toString();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Fields that only the file-based loaders fill are cleared, so values from a
                    // previous track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;   // Scroll to the top.

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds "Title (Artist, Album, Year)" from the non-empty parts only, appends the URI for
     * streamed items, and uses the URI alone when the title is empty. The result is always wrapped
     * in the listening_to string. Worked example: title "Song" with artist "Band" and no album or
     * year gives "Song (Band)". A null item gives listening_to with an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Song Title (Artist, Album, Year)
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                            if (hasYear) {
                                title += ", ";
                                title += year;
                            }
                        } else if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isStreamed()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                result = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Checks the request before handing it to SetRingtoneService. External storage must be
     * mounted, the position must be valid, the item must not be a live stream, and the ringtone
     * type also needs telephony. The service receives the item, the playlist folder and the
     * RingtoneManager type, and SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtoneFromItem(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        } else if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio105775.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else. Callers must pass a TYPE_ constant, not a request code. REQUEST_CODE_ALARM is
     * 3 while TYPE_ALARM is 4, so passing the request code would throw.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks whether the device supports telephony; a device without it
     * cannot have its ringtone set.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // reports no telephony.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = false;

        // Before API 23 (M) write-settings access is granted at install, so true is returned. From
        // M on, Settings.System.canWrite decides.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * requestCode here is a REQUEST_CODE_* value, not a RingtoneManager type, and it doubles as
     * the permission request code; position is the list row. Both are stored first so the
     * permission callbacks can resume the request.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermTrack = position;

        // WRITE_EXTERNAL_STORAGE is required. When a rationale is due, a confirm dialog asks
        // first: OK issues the request with the parked code, while Cancel or dismissal clears the
        // parked state. The result arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio105775.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped to its RingtoneManager
            // type, then the parked state is cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermRequest = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * Parks the request and asks whether to open the system write-settings screen for this
     * package. The answer returns through onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, and Cancel or dismissal discards the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermRequest = requestCode;
        this.pendingPermTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeWriteSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeWriteSettings.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps051"));
                                startActivityForResult(changeWriteSettings, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermTrack = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog; both buttons report to the same click listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Listeners tell the two buttons apart by the which argument, BUTTON_POSITIVE versus
        // BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Null until onServiceConnected runs, since binding completes asynchronously, and set back to
     * null in onDestroy.
     */
    private AudioService audioService;

    /**
     * Set only by cacheServiceConnection. While it is null, cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    private ActiveCache activeCache;

    /**
     * Request code and list position waiting for a permission result.
     */
    private int pendingPermRequest = -1;

    /**
     * -1 means nothing is pending. It is always set and cleared together with pendingPermRequest.
     */
    private int pendingPermTrack = -1;

    private StreamType playerType = StreamType.STREAM;

    /**
     * The play and pause buttons.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Whether the service was bound to the activity.
     */
    private boolean serviceBound = false;

    /**
     * Whether binding to AudioService was requested.
     */
    private boolean bindRequested = false;

    /**
     * Enable/disable menu options, etc.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Each flag controls both one row menu entry and its handler in onContextItemSelected.
     */
    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    /**
     * Remember if the share option should be displayed as an icon in the menu.
     */
    private boolean showShareAsAction = false;

    /**
     * Simulates TextView blinking.
     */
    private BlinkHelper statusBlinker = new BlinkHelper(new Runnable() {
        // Each run flips timeCurrentView between visible and invisible, and BlinkHelper controls
        // the timing. It is started for the paused state, and stopStatusBlink stops it with the
        // view left visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (statusBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    private boolean statusBlinkOn = false;

    /**
     * Handler for posting work to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Current and total playback time views.
     */
    private TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Looks the view up on first use and caches it. If the view is missing, the call does nothing.
     */
    private void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching as setTimeCurrent.
     */
    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;

    /**
     * The list item index number to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * True if audio should play when the playlist is refreshed.
     */
    private boolean autoPlayPending;

    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * True while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * A reference to the refresh menu item used to show refresh progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a spinner was requested before refreshMenuItem existed. onCreateOptionsMenu then
     * calls updateRefreshMenu. It is saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * True if the refresh menu item should be shown.
     */
    private boolean needRefresh;

    /**
     * Receivers registered through it only receive broadcasts sent with LocalBroadcastManager
     * inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean cacheServiceBound;

    /**
     * Defines callbacks for binding to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. It is used without a null check, so
            // the reference must be live when the connection reports.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(LEGACY_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeCache = null;
        }
    };

    /**
     * Broadcast receivers used to notify the activity of events.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate. refreshList, playTrack, the receivers and the menu handlers reach the
     * adapter through it.
     */
    protected RecyclerView recyclerView;

    /**
     * Gives savePlaybackState the first fully visible row and lets refreshList scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Color of the playback controls and of active shuffle/repeat indicators.
     */
    private int shuffleRepeatColorOn = -536870913;

    /**
     * Color of inactive shuffle/repeat indicators.
     */
    private int shuffleRepeatColorOff = -536870913;

    /**
     * Fetched again by updatePlaybackUi and cleared in onStop. Receivers that find it null skip
     * the seek update.
     */
    private SeekBar seekBar;

    /**
     * Cleared in onStop and by playTrack so setTrackTitle looks it up again. updatePlaybackUi
     * treats null as a reason to refresh the title.
     */
    private TextView trackTitleView;

    /**
     * Last toolbar colour received from a swatch, also used as the control strip background.
     */
    private int toolbarColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes, merge with the service and redraw. LOADED also saves and
     * refreshes the controls, while EXPANDED hides the refresh spinner. NOT_LOADED falls back to
     * an expansion, and ERROR hides the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean doRefresh = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Decided before playlist is replaced, so the service list is compared with
                    // the old screen list. A service with no playlist counts as playing this one.
                    boolean playingCurrent = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                    if (playingCurrent) {
                        // Replace the service playlist with the refreshed list.
                        doRefresh = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio105775_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The stored preference modes override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes back the playlist with the modes just applied.
                    savePlaylist();

                    if (doRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the old playlist (or create a new one).
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doRefresh = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingCurrent = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                    if (playingCurrent) {
                        // Replace the service playlist with the refreshed list.
                        doRefresh = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio105775_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio105775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status name. The loading and saving error
                    // cases change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED maps
     * the new state onto the controls and redraws the list. POSITION_CHANGED moves the seek bar
     * and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
                // The player type is read but not used.
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused keeps the position and blinks the current time. Stopped below resets
                    // the position to 0:00 and clears a real title, but keeps the no_track text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopStatusBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing already shows the pause button and zeroes the progress before the
                    // new track plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action)) {
                // Needs a seek bar already found by updatePlaybackUi or the Stopped case. The
                // position uses the same unit as the seek bar's maximum, which is the service's
                // duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title.
                String nowPlayingTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.no_track);
                } else {
                    // Clear the text while playback is stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = "";
                    }
                }
                setTrackTitle(nowPlayingTitle);
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are not reported to the user.
        }
    }

    // Async/Updaters
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------

    /**
     * Updates the track info dialog once the metadata is received for a track.
     */
    final class MetadataCallback implements MetadataLoadTask.Callback {
        /**
         * Set in the constructor. Each callback clears the activity's currentTask and pendingItem,
         * so a finished or failed load no longer counts as running.
         */
        Audio105775 activity;

        public void onCancelled() {
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
        }

        public void onError(String url, int errorCode) {
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
        }

        public void onInfoLoaded(ShoutcastInfo result) {
            this.activity.currentTask = null;
            this.activity.pendingItem = null;
            if (result != null) {
                // A non-null result is shown through showTrackInfo for the item this callback was
                // created with.
                showTrackInfo(this.screenItem, result);
            } else {
                isNewBadHtml(this.screenItem.uri);
            }
        }

        public void onPreExecute() {
        }

        private AudioItem screenItem;

        public MetadataCallback(Audio105775 activity, AudioItem audioItem) {
            this.activity = activity;
            this.screenItem = audioItem;
        }
    }

    final class ShowTrackInfoRunnable implements Runnable {
        Audio105775 activity;

        /**
         * Shows the item's own title and description with no stream info. It is posted when an
         * asset cannot be opened.
         */
        public void run() {
            showTrackInfo(this.screenItem, null);
        }

        private AudioItem screenItem;

        public ShowTrackInfoRunnable(Audio105775 activity, AudioItem audioItem) {
            this.activity = activity;
            this.screenItem = audioItem;
        }
    }

    /**
     * Fills the info fields from the loaded TrackInfo, or blanks them when it is null. The title
     * and description always come from the list item. The progress dialog is then replaced by
     * dialog 2.
     */
    final class TrackInfoLoadCallback implements TrackInfoCallback {

        final Audio105775 outer;
        final AudioItem item;

        TrackInfoLoadCallback(final Audio105775 outerClassInstance,
                              final AudioItem listItem) {

            this.outer = outerClassInstance;
            this.item = listItem;

        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {

            // removeDialog(3) discards the progress dialog, so the next request creates a new one.
            this.outer.removeDialog(3);
            this.outer.currentTask = null;

            this.outer.trackInfoTitle = this.item.title;

            if (trackInfo != null) {

                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;

            } else {

                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";

            }

            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.trackInfoScrollY = 0;
            // The flag is set and the pending item cleared only once the fields are filled.
            this.outer.showingTrackInfo = true;
            this.outer.pendingItem = null;
            this.outer.showDialog(2);

        }

    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing and while the service holds this screen's playlist. In
        // every other case the play button is shown.
        boolean isPlayingCurrentList = false;
        if (isPlaying) {
            isPlayingCurrentList = isPlayingCurrentPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrentList) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrentList) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position roughly once a second. Each run schedules the next one on the
     * seek bar only while the service is still playing, so pausing or stopping ends the loop. A -1
     * position sets the time text to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio105775.this.audioService != null) {
                if (Audio105775.this.seekBar != null) {
                    int position = Audio105775.this.audioService.getPosition();
                    if (position != -1) {
                        Audio105775.this.seekBar.setProgress(position);
                        Audio105775.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio105775.this.seekBar.setProgress(position);
                        Audio105775.this.setTimeCurrent("0:00");
                    }

                    if (Audio105775.this.audioService.isPlaying()) {
                        Audio105775.this.seekBar.postDelayed(Audio105775.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the seek bar, times, title and buttons from the playback state.
     */
    private void updatePlaybackUi() {
        // If the service holds this playlist, the seek bar is enabled. Once the service is
        // prepared, the bar's maximum is set to the duration, position and total time are
        // refreshed, and progressUpdater starts while playing. The title is replaced only when no
        // real title is showing. Otherwise everything is disabled and zeroed and no_track is
        // shown.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setTimeCurrent(positionText);
                    position = this.audioService.getDuration();
                    positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTimeTotal(positionText);

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while this
                // playlist is the one in the service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here, because isPlayingCurrentPlaylist required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                this.stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Removing the action view brings back the normal refresh icon.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * With the menu item present, a ProgressBar replaces its icon at once. Otherwise
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean spinWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            spinWhenReady = false;
        } else {
            // The menu item isn't available yet; start once it is.
            spinWhenReady = true;
        }

        refreshSpinning = spinWhenReady;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    /**
     * A named file shared by every instance of this class, separate from the getPreferences file
     * used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(Audio105775.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True only when the service exists and its playlist isSameAs the screen's playlist. It says
     * nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Helper method that shows playlist messages using Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Does nothing before timeCurrentView has been looked up. Otherwise it stops the blinker and
     * forces the time visible, since stopping mid-cycle could leave it hidden.
     */
    private void stopStatusBlink() {
        if (this.statusBlinker != null) {
            if (timeCurrentView != null) {
                this.statusBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the index on the screen playlist, then needs the adapter to return an item for that
     * row; with no item, nothing starts. The service receives the playlist and the play action
     * with TRACK_INDEX. If the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the controls later.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item =
                (listAdapter != null) ? listAdapter.getItem(listIndex) : null;
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);

            Intent intent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    Audio105775.this,
                    this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            if (!this.serviceBound) {
                bindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
}
