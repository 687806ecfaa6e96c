/*
 * Runs an Android screen that lists the tracks of one playlist in a RecyclerView and drives
 * playback through a bound AudioService, with play, pause, previous, next, shuffle and repeat
 * controls plus per-track context actions for track info, sharing, ringtones and cache downloads.
 * The playlist is either built directly from resource arrays or, when it can be expanded,
 * requested from the Audio531217_PlaylistManager service, which hands it back through its static
 * current-playlist slot and a local broadcast. onCreate decides which of these paths to take,
 * onStart binds the audio service and registers three local broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them. The fields playlist, audioService and statusText are
 * shared by the receivers, the service connection and the UI helpers. Many UI updates first check
 * isPlayingPlaylist, so that only the list the service is actually playing shows live playback
 * state.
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
 * Receives control-button clicks, row clicks and row context-menu requests itself; refreshList
 * passes this activity to the PlaylistAdapter constructor three times, alongside the playlist and
 * the row layout.
 */
public class Audio531217
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.ItemMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the current theme matches "material" to decide if the parent screen can be reached.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Turns the AudioService's local broadcasts into seek bar, play/pause, title and blinking
     * updates. onStart registers an instance for five actions and onStop unregisters it, so it
     * runs only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingPlaylist is false while the service is unbound or holds a different
            // playlist, so this check drops every action, errors and title changes included, both
            // before onServiceConnected and while another list plays.
            if (!isPlayingPlaylist())
            {
                // Stop tracking playback position when in another playlist.
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on an unknown name and also on a missing (null) extra.
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                // A new track is loading: the service's title is shown, the pause button appears,
                // blinking stops and the progress goes back to 0, so the previous track's position
                // is not left on screen.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playback ended or was stopped: the seek bar and current time reset, the play
                // button returns and any paused blink is cancelled.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // statusText mirrors the last text given to setTrackTitle. The no_track
                    // message is kept as it is, while a track name or an error text is cleared to
                    // an empty title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi reads duration and position from the service and starts the
                // once-a-second progressUpdater while the service reports that it is playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused leaves the position on screen and starts the blinker, which keeps
                // toggling the current-time view until a Preparing, Stopped or Playing broadcast
                // calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Row icons reflect the playback state, so the list is redrawn after each state
                // broadcast. recyclerView is assigned in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position uses the same unit as getDuration, which updatePlaybackUi set as
                // the seek bar maximum, so it can be used as progress directly; a missing extra
                // shows 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text falls back to the no_track message. Otherwise, when the
                // service is Stopped and the title is not already no_track, the title is blanked
                // to match the Stopped branch above; for example the text "Song" arriving after a
                // stop gives an empty title.
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title line; a missing message leaves the current title in
                // place.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on disk and with what the
     * audio service is playing, off the main thread. It reads the activity's playlist,
     * cacheService and audioService through the activity field, and returns a Boolean that tells
     * onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be non-null when the task runs, because doInBackground reads it directly.
         */
        Audio531217 activity;

        /**
         * Records already updated before the cancel keep their new values, and AsyncTask calls
         * this instead of onPostExecute for a cancelled task, so no redraw follows.
         */
        @Override
        protected void onCancelled()
        {
            // Do nothing.
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Local flag, separate from the activity's needRefresh field that controls the refresh
            // menu item; any record change below sets it.
            boolean needRefresh = false;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once, before the loop, so the whole pass uses the
                // same values.
                boolean cacheEnabled = CachePreferences.isEnabled();
                boolean cacheWifiOnly = CachePreferences.isWifiOnly();

                if (activity.audioService != null)
                {
                    // Only items of the playlist the service is playing can be marked as current.
                    // For any other playlist, currentItem is the empty item.
                    boolean playingPlaylist = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The cancel check ends the loop early; records changed before the cancel keep
                    // their new values.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = (item.isSameItem(currentItem));

                            // Items with no cache record skip the file checks but can still
                            // receive a playback marker further down.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag survives only when caching is on and the
                                    // local file still exists. In every other case the
                                    // flag is cleared, so the list stops offering a file that is
                                    // gone.
                                    if (cacheEnabled && isLocalFileReady(activity, cacheItem.localPath))
                                    {
                                        // Keep the local file.
                                    }
                                    else
                                    {
                                        // The cached file is gone or caching is off.
                                        activity.cacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // Not downloaded, but flagged as downloaded.
                                    boolean fileExists = (cacheEnabled && isLocalFileReady(activity, cacheItem.localPath));
                                    // Repairs a record whose status says DOWNLOADED while its
                                    // downloaded flag is false: with caching on and the file
                                    // present the flag is set, otherwise the status drops to NONE.
                                    // Both outcomes change the record, so the list is redrawn.
                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // The status decides two follow-ups: re-requesting a queued
                                // download, and clearing a stale playing marker.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items are re-requested only under the Wi-Fi-only setting,
                                // and never for live streams or items that cannot be cached.
                                if (cacheWifiOnly && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                         status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING marker on a row that is not the
                                    // service's current item of this playlist becomes STOPPED, so
                                    // a live marker stays only on the current row.
                                    if (!playingPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other service state its record is
                            // left as it is.
                            if (playingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    needRefresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound only the file checks run; no playback markers
                    // are set or cleared.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++ i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && isLocalFileReady(activity, cacheItem.localPath))
                                    {
                                        // Keep the local file.
                                    }
                                    else
                                    {
                                        // The cached file is gone or caching is off.
                                        activity.cacheService.setDownloaded(url, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // Not downloaded, but flagged as downloaded.
                                    boolean fileExists = (cacheEnabled && isLocalFileReady(activity, cacheItem.localPath));
                                    if (fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because this AsyncTask uses raw Object types; onPostExecute casts it back to
            // Boolean.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean)result;
            // The redraw happens only for a task that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && boolResult.booleanValue())
            {
                // Update the lists.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles replies from Audio531217_PlaylistManager. The playlist itself is not read from the
     * intent: the receiver takes it from the manager's static current-playlist slot, which
     * expandPlaylist and savePlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistActive is true when the service is bound and holds either no playlist or
                // this one, and false when unbound or when another playlist is loaded. Example: a
                // bound service with a null playlist gives true, so the new list is handed to the
                // service.
                boolean playlistActive = !(audioService == null ||
                                           audioService.getPlaylist() != null &&
                                           !audioService.getPlaylist().isSameAs(playlist));

                // The repeat and shuffle modes come from the shared preferences, not from the
                // loaded file, so the user's latest choice wins over whatever was saved with the
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist loadedPlaylist = Audio531217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    // transferPlaylistState copies the service's current index and playback state
                    // onto the new object before the list redraws, so the playing row stays
                    // marked.
                    transferPlaylistState(playlist);
                    refreshList();
                    updateIndicators();

                    // Writes the just-loaded playlist back through the manager's SAVE action, now
                    // carrying the current modes.
                    savePlaylist();

                    // For an active list the service is given the new object and its startIndex is
                    // reset to 0.
                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar and title are rebuilt, and a paused session of
                    // this list starts the blinker again.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the list is rebuilt from the resource arrays
                // through the EXPAND action; its reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, without the save, because expandPlaylist
                // asked the manager to save after expanding.
                boolean playlistActive = !(audioService == null ||
                                           audioService.getPlaylist() != null &&
                                           !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist loadedPlaylist = Audio531217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    transferPlaylistState(playlist);
                    refreshList();
                    updateIndicators();

                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so a failed expand does not
                // leave the refresh item spinning.
                stopRefreshAnimation();
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; a missing extra skips the
                // switch.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    // Among these errors only ERROR_EXPANDING stops the refresh spinner; save and
                    // load errors change nothing on screen.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * The runnable flips the current-time view between visible and invisible on each run and
     * records the next state in blinkOn; BlinkHelper decides when runs happen, and stopBlinking
     * forces the view visible again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * -1 means the app name id has not been read yet; onCreate fills it in.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * ARGB tint for the play, pause, previous, next and time controls until applyThemeColors
     * replaces it from the theme or the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme's secondary text color.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row position, carried across
     * the permission dialogs and the system settings screen; -1 in either means no request is
     * pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private StreamType playerType = StreamType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; saved in the
     * instance state and used to tell the no_track message apart from a real title.
     */
    private String statusText;
    /**
     * One Toast is reused, so a quick series of shuffle or repeat taps replaces the text instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list; after onServiceConnected it can be the very object the service
     * holds, so index changes made here also reach the service.
     */
    private Playlist playlist;
    private ActiveCache activeCache;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null before the first
     * connection, which is why callers check it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between connect and disconnect, bindRequested from the bind call until
     * onStop; together they keep onStart and playTrack from binding twice, and either one makes
     * onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheBound;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once it has found the item.
     */
    private boolean refreshPending;
    /**
     * True when the track resources describe a playlist that Audio531217_PlaylistManager expands,
     * rather than one built directly here; it drives loading, saving and the onRestart refresh.
     */
    private boolean playlistExpandable;
    /**
     * On a fresh launch that did not come from the notification, starts track 0 once both the
     * playlist and the service are ready.
     */
    private boolean autoPlayOnStart;
    /**
     * True while the track-info dialog is meant to be on screen; reset by its OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    // Various Action Bar menu items.
    private MenuItem refreshItem;

    // Track info dialog.
    private View trackInfoView;
    /**
     * Content of the track-info dialog, kept in fields so onPrepareDialog can redraw it and
     * onSaveInstanceState can keep it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded; saved across recreation, and its presence on restore
     * counts as an info dialog in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, cancelled from the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose metadata page failed; written from
     * AudioTrackLoadListener.onError and checked so a later info request skips that URL. Declared
     * volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in
     * onCreateTrackContextMenu and the matching groups in onContextItemSelected; showShare decides
     * whether the options menu keeps the share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShare = false;

    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra on a fresh launch, or -1; consumed by
     * refreshList or onServiceConnected, whichever first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Views are looked up lazily by the helpers below; onStop clears titleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;

    /**
     * Null while unregistered; onStart registers only null receivers, and onStop unregisters and
     * clears them.
     */
    private Audio531217.SetRingtoneReceiver ringtoneReceiver;
    private Audio531217.PlaylistManagerReceiver playlistReceiver;
    private Audio531217.AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Fixed-name preferences file holding the shuffle and repeat modes, separate from
     * getPreferences, which is keyed to this activity class and holds the scroll position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With nothing stored, the default name OFF is returned, so the fallback chain below is
     * reached when getSharedPreferences returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Read the repeat mode from the preferences, as it persists across
        // activity instances.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                                                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If the mode wasn't set, just grab the first reference that was
        // provided.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator, then commits the
     * preference synchronously so getRepeatMode returns the new mode right away; a non-empty
     * message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Tell the audio service.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Tell the playlist.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Write the preference.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same read as getRepeatMode: the default SEQUENTIAL applies when nothing is stored, and an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        // Read the shuffle mode from the preferences, as it persists across
        // activity instances.
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                                                      Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(playlistModeName);
        }

        // If the mode wasn't set, just grab the first reference that was
        // provided.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.order;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's list and, when needed, the service's list;
     * switching to SEQUENTIAL only sets the order field on both and calls no reordering here.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message)
    {
        // Tell the playlist if we've got one.
        if (playlist != null)
        {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Tell the audio service if it has a playlist.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
            {
                // hasSameOrder decides whether the service's list still needs its own shuffle
                // after the activity's list was shuffled above; with no activity playlist the
                // service's list is shuffled directly.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Write the preference.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from the stored preferences rather than from the playlist.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use with empty text
     * and then given each new message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the service is bound and isSameAs matches this activity's playlist with the
     * service's playlist; the receivers and UI helpers use it so another list's playback does not
     * show here.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * OFF tints the indicator with the dim indicatorColor, ONE_TRACK switches to the repeat-one
     * icon tinted controlColor, and an unexpected mode returns early after an indicatorColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color = controlColor;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the dim indicatorColor, SHUFFLE keeps the current icon tinted controlColor,
     * and an unexpected mode returns early after an indicatorColor tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode)
    {
        int color = controlColor;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;

            case SHUFFLE:
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getEventName()
    {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Label for the ringtone type used in error toasts; a type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        int resourceId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Builds share text. With a title, whichever of artist, album and year are present follow in
     * parentheses, joined by commas; for example title Song, no artist, album Best and year 1999
     * give "Song (Best, 1999)", and a streamed item adds a space and its URI. Without a title the
     * URI alone is used. The result is always passed through the listening_to format, even when
     * empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += (", " + album);
                            if (hasYear)
                            {
                                text += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            text += (", " + year);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;
                            if (hasYear)
                            {
                                text += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            text += year;
                        }
                    }
                    text += ")";
                }

                if (item.isStreamed())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String urlOrPath = item.uri;
                if (urlOrPath != null && urlOrPath.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Static so CacheSyncTask can call it with the activity. The stored path is mapped through the
     * cache service's getLocalPath and the resulting file's existence is checked; an unbound cache
     * service or an empty path gives false.
     */
    private static boolean isLocalFileReady(Audio531217 activity, String path)
    {
        return activity.cacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(activity.cacheService.getLocalPath(path)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Used when the app may not write system settings. OK opens the system write-settings screen
     * for this package with request code 50 and keeps the pending request for onActivityResult;
     * cancel or the negative button clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int button)
            {
                switch (button)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps051"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }

                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message,
                          okClick,
                          cancelClick);
    }

    /**
     * Three outcomes: with the permission already granted the ringtone is set at once and the
     * pending request cleared; when a rationale is due a dialog explains and OK asks the system;
     * otherwise the system prompt opens directly. The system's answer arrives in
     * onRequestPermissionsResult, which reads pendingIndex.
     */
    private void requestWriteStoragePermission(int requestCode, int index)
    {
        pendingRequest = requestCode;
        pendingIndex = index;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int button)
                    {
                        switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored pendingRequest is the request code, so
                            // onRequestPermissionsResult maps it back to the ringtone type.
                            ActivityCompat.requestPermissions(Audio531217.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingRequest);
                            return;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }

                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message,
                                  okClick,
                                  cancelClick);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm
            // sound; any other code sets nothing.
            switch (requestCode)
            {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type, that the device has a phone radio;
     * the first failed check shows a toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by local broadcast.
     */
    private void setRingtone(int pos,
                             int ringtoneType)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                                   getTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(pos) ? playlist.getItem(pos) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            String msg = getString(R.string.unable_to_set_live_stream,
                                   getTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone option stays available
     * in that case.
     */
    private boolean hasPhoneRadio()
    {
        final boolean result;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * The request is combined with isPlayingPlaylist, so while another list plays this screen
     * shows the play button. When both buttons exist, exactly one of them is visible after the
     * call.
     */
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        showPauseButton = (showPauseButton && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant settings writes at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Replaces the refresh item's action view with an indeterminate ProgressBar; refreshPending
     * carries a request made before the menu exists into onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        // If the menu item isn't there yet, start once it is.
        boolean startWhenReady;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        refreshPending = startWhenReady;
    }

    /**
     * Restores the normal refresh icon and drops any spinner still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Resets the progress and the current time, but not the total time or the seek bar's maximum.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the playback position from the service's playlist onto newPlaylist and installs
     * newPlaylist in the service. If the service's list matches this activity's old list, only the
     * playback state is copied; if it matches neither the old list nor newPlaylist, the method
     * returns without touching the service; otherwise the current index is carried over. With no
     * service playlist, newPlaylist is installed directly.
     */
    private void transferPlaylistState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused when it still points at the service's
                    // current item; otherwise that item is looked up in newPlaylist, first as an
                    // item and then by URI. Example: the service's index is -1 and its current
                    // item sits at 5 in newPlaylist, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Posted when the asset for a non-live track cannot be opened, so the user still gets an info
     * dialog built from the item itself.
     */
    private static final class TrackInfoFallbackRunnable implements Runnable
    {
        private final Audio531217 activity;
        private final AudioItem item;

        TrackInfoFallbackRunnable(Audio531217 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fills the same fields as a load that returned no info: title and description from the
         * item, the rest empty.
         */
        @Override
        public void run()
        {
            if (activity != null)
            {
                activity.removeDialog(3);
                activity.showTrackInfo(item, ShoutcastInfo.empty());
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared without a pending item: it removes the progress
     * dialog and shows an error toast.
     */
    private static final class TrackInfoErrorRunnable implements Runnable
    {
        private final Audio531217 activity;

        TrackInfoErrorRunnable(Audio531217 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if (activity != null)
            {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Receives the results of AssetInfoTask and ChannelInfoTask. It writes the dialog fields
     * itself instead of going through showTrackInfo, then removes progress dialog 3 and shows
     * dialog 2.
     */
    private static class TrackInfoLoadListener
        implements TrackInfoCallback
    {
        private final Audio531217 activity;
        private final AudioItem item;

        TrackInfoLoadListener(Audio531217 activity,
                              AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            if (activity != null)
            {
                activity.removeDialog(3);
                activity.infoTask = null;
                // Title and description come from the playlist item, while artist, album and year
                // come from the loaded info.
                activity.trackInfoTitle = item.title;
                // A null info clears artist, album and year so values from an earlier track are
                // not shown.
                if (info != null)
                {
                    activity.trackInfoArtist = info.artist;
                    activity.trackInfoAlbum = info.album;
                    activity.trackInfoYear = info.year;
                }
                else
                {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                // The Shoutcast section is always cleared, whether or not info was found.
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.pendingItem = null;
                activity.showDialog(2);
            }
        }
    }

    /**
     * Receives the results of MetadataLoadTask for live streams and routes them to showTrackInfo,
     * which builds the Shoutcast section.
     */
    private static class AudioTrackLoadListener
        implements MetadataLoadTask.Callback
    {
        private final Audio531217 activity;
        private final AudioItem item;

        AudioTrackLoadListener(Audio531217 activity,
                               AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onInfoLoaded(ShoutcastInfo info)
        {
            if (activity != null)
            {
                activity.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(String url, int code)
        {
            // Only these two codes record the stream URL; any other failure code is ignored. The
            // empty info that follows every failure shows the dialog.
            switch (code)
            {
            case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
            case MetadataLoadTask.ERROR_HTTP_STATUS:
                if (activity != null)
                {
                    activity.lastBadHtml = url;
                }
                break;
            }
        }
    }

    /**
     * Clears the loader state at once and posts the dialog work to the main-thread handler, so it
     * can be called from any thread. With no metadata only the title and description are set; with
     * metadata the song title follows the item title after a blank line, and a Shoutcast section
     * lists status, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are cleared either way.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText = "";
                    // A reference equal to ShoutcastInfo.empty() counts as no metadata, the same
                    // as null.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            title += (newLine + newLine + info.getSongTitle());
                        }
                        trackInfoTitle = title;

                        // Any nonzero serverStatus shows the online text; 0 shows offline.
                        int statusResourceId = (info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String status = getString(statusResourceId);

                        shoutcastText = status;
                        shoutcastText += (newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        shoutcastText += (newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        shoutcastText += (newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        shoutcastText += (newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the last failed one; a null URL gives false, which sends
     * a live item straight to the empty-info dialog.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Compares the current theme against "material" through the shared ThemeChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio531217_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The three setters below look their view up once and cache it; a missing view is skipped
     * without error, and setTrackTitle still records statusText.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Puts an empty playlist shell with folder, automatic save mode, current modes and this class
     * name as id into the manager's static slot, then starts the EXPAND action with the four
     * resource array ids and the JSON file name. The manager replies with PLAYLIST_EXPANDED or an
     * ERROR broadcast, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio531217_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio531217/playlist_549618_57219_531217";
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell is stored before startService is called, so it is in place when the EXPAND
        // action runs.
        Audio531217_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID", R.array.Audio531217_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio531217_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio531217_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio531217_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio531217_playlist.json");
        // Asks the manager to save once it has expanded, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores this activity's playlist in the manager's static slot and asks it to save to the JSON
     * file; the slot is filled before startService so the SAVE action finds it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio531217_PlaylistManager.class);

        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio531217_playlist.json");
        Audio531217_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age in milliseconds; it
     * answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, and NOT_LOADED leads the
     * receiver to a fresh expand.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylistIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.action.LOAD",
                                               null,
                                               this,
                                               Audio531217_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio531217_playlist.json");
        loadPlaylistIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 means no swatch color: the control bar background is left alone, but the
     * body colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the body color.
        applyThemeColors(bodyColor);
    }

    /**
     * With bodyColor -1 the toolbar theme's text color becomes controlColor, and with no toolbar
     * theme controlColor keeps its previous value. indicatorColor starts as controlColor and
     * becomes the theme's secondary text color when a toolbar theme exists. The controls are then
     * tinted controlColor and the two indicators indicatorColor.
     */
    private void applyThemeColors(int bodyColor)
    {
        if (bodyColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                bodyColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = bodyColor;
            }
        }
        else
        {
            controlColor = bodyColor;
        }
        indicatorColor = controlColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }

        android.widget.ImageView play = (android.widget.ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView pause = (android.widget.ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView title = (android.widget.TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(controlColor);
        }

        android.widget.TextView currentTime = (android.widget.TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(controlColor);
        }

        android.widget.ImageView prev = (android.widget.ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView next = (android.widget.ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView shuffle = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView repeat = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.TextView totalTime = (android.widget.TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the saved row. With playlist and service both present it then plays a requested
     * autoplay track or, on a fresh launch, track 0, in either case only when the service is
     * stopped or paused on another list.
     */
    private void refreshList()
    {
        PlaylistAdapter adapter;

        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this,
                                           this,
                                           this,
                                           playlist,
                                           R.layout.audio_list_row_audio531217);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without both a playlist and a service the autoplay values stay set, so
        // onServiceConnected can still use them.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts when the service reports isStopped, or when it is paused on
                // another list. A requested track is consumed either way.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnStart)
                {
                    return;
                }

                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends its play
     * action with the track index. The track is checked through the adapter, so a position without
     * an adapter item only moves the index. titleView is cleared so the next setTrackTitle looks
     * the view up again; when not yet bound the same intent is used to bind, and
     * onServiceConnected updates the UI.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(pos) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", pos);

            startService(intent);

            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent,
                            playbackConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
     * stored instead. With a playlist, its playback state and current index are stored alongside.
     */
    private void savePosition()
    {
        // Remember the first visible item; refreshList scrolls back to it.
        if (layoutManager != null)
        {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == -1)
            {
                newIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", newIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets up views and listeners, restores dialog and refresh state from the bundle, reads the
     * autoplay extras, and then builds the playlist from resources, asks the manager to load it,
     * or waits for a manager job already running. Binding and receiver registration are left to
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531217_activity_title);

        // The controls layout is inflated into the ViewStub whose id is music_controls.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // NO_ID lets the inflated layout keep the id from its own layout file. If
            // inflation returns null, the stub is hidden.
            View layout = controls.inflate();
            if (layout == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo = false;

        if (savedInstanceState != null)
        {
            // The info dialog counts as showing when the bundle says so or when an info load was
            // in progress.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the intent, if we have one.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh create, so a rotation does not
            // restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is for a fresh launch only; opening from the notification returns to
        // the current session without starting anything.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new job starts; the receiver gets the
        // playlist from that job's broadcast.
        if (!Audio531217_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio531217_track_types,
                                                         R.array.Audio531217_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Age limit of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead
                // when a track-info dialog is being restored.
                long ageLimit = (!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L);
                loadPlaylist(ageLimit);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with the stored modes and this class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio531217/playlist_549618_57219_531217";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio531217_track_files,
                        R.array.Audio531217_track_titles,
                        R.array.Audio531217_track_descriptions,
                        R.array.Audio531217_track_types);
                tracks.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                tracks.order = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh create while the manager is busy, expandability is still worked out so
            // the refresh item appears; after recreation the values from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio531217_track_types,
                                                             R.array.Audio531217_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand that is already running restarts the spinner, deferred through
            // refreshPending until the menu exists.
            if (Audio531217_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }

        // Theme defaults tint the controls now; onToolbarSwatchReady can retint them later.
        applyThemeColors(-1);
    }

    /**
     * Share becomes an always-shown action only when showShare is set, and the refresh item is
     * kept only when needRefresh is set; a spinner requested earlier starts now that refreshItem
     * exists. AndromoActivity's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes, so the radio state
     * follows the preferences each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle menu item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.PlaylistOrder mode = getShuffleMode();
                int menuItemId = (mode == Playlist.PlaylistOrder.SEQUENTIAL
                                  ? R.id.shuffle_mode_off
                                  : R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat menu item.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
        // Shows the no_current_track toast without scrolling the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.share:
            {
                String message = "";

                String title;

                // A prepared service supplies the text: its now-playing text unless that is the
                // no_track message, plus the URI of a streamed item. Without a prepared service
                // the playlist's current item is used, and an empty message falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);
                        if (!title.equals(noTrackText))
                        {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamed())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, appNameId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
            }
            result = true;
            break;

        case R.id.refresh:
            // Persist the current playlist scroll position.
            savePosition();

            // Re-expands the playlist from resources; the position saved just before is restored
            // when refreshList runs for the new list.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        // Sends the service's stop action through startService; no UI is changed here.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        // The shuffle entries leave result false, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            break;

        // The repeat entries act only when a playlist exists; otherwise they fall through to
        // super.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        default:
            break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each entry encodes the track position as its item id and the action as its group id: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download,
     * 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete the cached file.
     * NO_ID items and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent;

        boolean result = false;

        int position = menuItem.getItemId();
        if (position == View.NO_ID)
        {
            result = super.onContextItemSelected(menuItem);
        }
        else
        {
            switch (menuItem.getGroupId())
            {
            case 1:
                // The settings permission comes first: if the app may already write settings it
                // moves on to storage, otherwise the settings screen is requested and
                // onActivityResult continues with storage afterwards.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                result = true;
                break;

            case 2:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                result = true;
                break;

            case 3:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        requestWriteStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                result = true;
                break;

            // The share text describes the chosen row rather than the playing track, with the
            // app-name fallback when that text is empty.
            case 4:
                intent = null;

                if (canShare)
                {
                    String message;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            message = getNowPlayingText(trackItem);
                            if (message.length() == 0)
                            {
                                String appName = AppInfo.getAppName(this, appNameId);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                result = true;
                break;

            // The loader is not started here: showDialog(3) makes onPrepareDialog choose and start
            // it for pendingItem.
            case 6:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        // The result of isLiveStream is not used; live and other items both go to the
                        // progress dialog, which picks the loader.
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                result = true;
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; for any other row nothing is sent.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisList && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisList && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            // Rewind: the current track seeks to 0 in the service, and for any row the cache's
            // stored progress for its URI is set to 0 when the cache service is bound. The list
            // redraws when either happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (isThisList && playlist.isCurrentIndex(position));
                    boolean changed = false;

                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        // We can still set the time offset in the cache.
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;

            // Download then play: a PLAY intent for AudioService carries the row index, playlist
            // id, manager action prefix, title and a pending LOAD intent for this playlist's file;
            // it is wrapped in a PendingIntent and handed to the cache download so playback can
            // start when the download completes.
            case 11:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null &&
                        trackItem.isDownloadable() &&
                        !trackItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps them distinct; equal
                        // intents with the same request code and flags 0 would resolve to one
                        // existing token that keeps its first extras.
                        int cacheDownloadRequestCode = IdGenerator.next();

                        // Set up an intent for playing this item in the cache
                        // after it has been downloaded.
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX", Audio531217_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE", title);
                        }

                        // The LOAD intent names the same JSON file this activity saves to.
                        Intent loadIntent = Audio531217_PlaylistManager.createLoadIntent(this, "Audio531217_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                           IdGenerator.next(),
                                                                           loadIntent,
                                                                           0);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                                                    cacheDownloadRequestCode,
                                                                    playIntent,
                                                                    0);
                        // With the cache service bound the download is requested directly;
                        // otherwise the DOWNLOAD action starts AudioCacheService with the URI, the
                        // autoplay flag and the pending play intent.
                        if (autoPlayIntent != null)
                        {
                            // Download the item and play it when done.
                            String fromUri = trackItem.uri;
                            if (cacheService != null)
                            {
                                cacheService.download(fromUri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", fromUri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns at once after the toast, skipping the analytics calls below.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                result = true;
                break;

            // Plain download with autoplay off; live streams and items that are not downloadable
            // are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(downloadItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                result = true;
                break;

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent path when it is unbound.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null)
                    {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                result = true;
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(deleteItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(menuItem);
                break;
            }
        }

        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row: track info when the item exists, then ringtone (only with
     * a phone radio), notification, alarm and share as their flags allow. Each entry's item id is
     * the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,
                                         int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Offer the option to share or set the file as a ringtone,
                // notification sound, or alarm sound, if enabled.
                if (canSetRingtone)
                {
                    if (hasPhoneRadio())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (canSetNotification)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarm)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while info
     * loads. showDialog creates a dialog once and calls onPrepareDialog on each show; removeDialog
     * discards it so the next show creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

        case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running loader, forgets the pending item
                // and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the loader for pendingItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    String newTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        newTitle = trackInfoTitle;
                    }
                    titleText.setText(newTitle);
                }

                // Each section (artist, album, year, Shoutcast, description) has a heading, a line
                // and a text view that are shown together when the field has text and hidden
                // together when it is null or empty.
                View artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null)
                    {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null)
                    {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumDivider = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null)
                    {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null)
                    {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearDivider = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null)
                    {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null)
                    {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null)
                    {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null)
                    {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null)
                    {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; before layout the scroll view has no content height to
                            // scroll within.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null)
                    {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live items load stream metadata, assets are read from the APK, and anything else
                // goes through ChannelInfoTask. All three report back through a listener that ends
                // in the info dialog (dialog 2).
                if (item.type.isLiveStream())
                {
                    // A stream whose metadata page failed before is not queried again; it goes
                    // straight to the dialog with empty info.
                    if (differsFromLastBadHtml(item.uri))
                    {
                        pendingItem = item;

                        AudioTrackLoadListener listener = new AudioTrackLoadListener(this, item);

                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try
                        {
                            String location = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder and the item URI joined by a
                            // slash, or the URI alone when the folder is null or empty; for
                            // example folder a and URI b.mp3 give a/b.mp3.
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + location : location);
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // On failure the loader state is cleared and the fallback runnable
                            // shows the dialog from the item's own data.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        ChannelInfoTask task = new ChannelInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item the error runnable removes the progress dialog and shows a
                // toast.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Connects this activity to AudioService. On connect it refreshes the UI, resumes blinking for
     * a paused session of this list, reconciles the playlists with the service and runs any
     * pending autoplay; disconnect only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef; the steps below check
            // audioService for null before use.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Get player UI up to date.
            updatePlaybackUi();

            // If this playlist is paused, blink the position.
            if (audioService != null && isPlayingPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused && blinker != null)
                {
                    blinker.start();
                }
            }

            // If we have a playlist, put it in the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it: if it is this list, the activity
                // adopts the service's object so both share index and state, while a different
                // list is left alone. An empty or missing service playlist is replaced by this
                // one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's playlist if it is the same one.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Put the playlist in the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }

                // Pending autoplay runs here when the service connected after refreshList, since
                // refreshList cannot play without a service.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, switches it to the shared audio_cache.dat file, and then has
     * mergeAndDelete fold in the file named after this activity; the switch comes first so the
     * merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio531217_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnect clears cacheBound and activeCache; cacheService keeps its last reference.
            cacheBound = false;
            activeCache = null;
        }
    };

    /**
     * Polls the service for the position and reschedules itself on the seek bar every 1000 ms
     * while the service reports playing; once playback stops the chain ends. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the player area from the service. It looks the seek bar up again, resets everything
     * to the no_track state when the service is unbound or plays another list, and otherwise sets
     * range, title, position and total time when the service is prepared, starts polling while
     * playing and installs a seek listener.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Deal with the possibility that the service is not ready yet.
        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the current one only when no title view is cached,
            // nothing was shown yet or the no_track text is showing, so an error or a cleared
            // title set by the receiver stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentTime;
            if (position != -1)
            {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            // A duration of -1 shows 0:00 as the total.
            int duration = audioService.getDuration();
            String totalTime;
            if (duration != -1)
            {
                totalTime = TimeFormatter.format(duration);
            }
            else
            {
                totalTime = "0:00";
            }
            setTotalTime(totalTime);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser)
            {
                // Only user drags seek; progress set by code is ignored. The service seeks only
                // while this list is playing, though the time label follows the drag in either
                // case.
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean playingList = isPlayingPlaylist();
                        if (playingList)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Binds to AudioService unless a bind is already pending or done, registers the three local
     * receivers, and draws the player in its unbound state until onServiceConnected runs.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);

        // Bind to the audio service.
        if (!serviceBound && bindRequested == false)
        {
            bindRequested = true;

            // The START action with player type 0 serves as the bind intent.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            bindService(intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Register the local broadcast receivers, if not done already.
        if (audioReceiver == null)
        {
            // The filter lists the five actions AudioServiceReceiver checks; registration goes
            // through LocalBroadcastManager, so only broadcasts sent inside this app reach it.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio531217.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the buttons.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position on each pause, so refreshList can return to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the scroll position.
        savePosition();

        retainedInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart: a manager status of EXPANDED triggers a
        // new expand, and SAVED a load with the one-day age limit.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio531217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers, forgets cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio531217_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind that has not connected yet, so that binding is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
    }

    /**
     * The keys written here are the ones onCreate reads back; the scroll position is taken from
     * the live dialog view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the track we pulled the information for.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info loader and stops the blinker before teardown; audioService is set to
     * null, which the helpers treat as unbound.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service only while it plays this list; otherwise they
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
        case R.id.play:
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

        // Each tap moves repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
        // naming the new mode.
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
     * settings may be written, the saved request continues to the storage permission step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingIndex != -1)
                {
                    requestWriteStoragePermission(pendingRequest, pendingIndex);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching ringtone type for pendingIndex when the first result is a
     * grant; an empty result array sets nothing. The pending request is cleared afterwards for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }
}
