/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays or gets it loaded
 * and expanded by Audio174432_PlaylistManager, shows it in a RecyclerView, and drives playback by
 * binding to AudioService and starting it with action intents, while a control bar of seek bar,
 * time labels and buttons mirrors the service's state. Results come back as local broadcasts:
 * service state through AudioServiceReceiver and playlist results through PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers and onStop undoes both, so most UI
 * refreshes assume they run between the two. The local and service playlists are kept in step
 * through isSameAs checks, and shuffle and repeat choices persist in shared preferences.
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
 * Serves as its own click listener for the control bar and as both listener types for
 * PlaylistAdapter, so taps and long presses on rows come back into onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio174432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemMenuListener {

    // Private constants
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Cache index file the cache connection switches the service to as soon as it binds, before
     * the older per-activity file name is passed to mergeAndDelete.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Group ids for context-menu entries. onContextItemSelected switches on the group while each
     * entry's item id carries the track position, so the values must stay distinct from one
     * another.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIF_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_LOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_LOAD_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * both switch on them.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_PREPARING_TRACK_INFORMATION = 3;

    /**
     * The three sound codes travel two ways: requestSoundPermissionAndSet also passes them to
     * requestPermissions, so they come back in onRequestPermissionsResult, while
     * REQUEST_WRITE_SETTINGS comes back in onActivityResult from the system settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Private static properties
    private static boolean defaultEnabled = true;

    /**
     * Static and shared by every instance; isParentReachable delegates to it with the "material"
     * key.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    // Private instance properties
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is compared with the no-track string to decide
     * whether the service's now-playing text may replace it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every method checks it for null
     * because binding completes asynchronously and may not have happened yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When set, cache menu actions call the service directly; otherwise they start
     * AudioCacheService with an equivalent intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager that all three receivers are registered with in onStart and
     * unregistered from in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled in onStop so a background cache sync does not keep running after the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored by a post after the dialog is filled so long
     * descriptions reopen where they were.
     */
    int trackInfoScrollY;
    /**
     * Track-info fields are set by applyTrackInfo or the info callbacks before showDialog, and
     * they are saved in the instance state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched. onPrepareDialog reads it to choose a loader, and a
     * non-null value saved with the instance marks an interrupted fetch for onCreate.
     */
    AudioItem pendingItem;
    /**
     * Background info loader in flight, kept so the preparing dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Stream URL whose status page gave an HTTP error or was not a status page. It is volatile so
     * a write from another thread is seen by the UI thread, and a match makes onPrepareDialog skip
     * the metadata request.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expansion by the playlist manager. It drives loading in
     * onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * or refreshPlaylistAdapter first holds both a playlist and a service plays track 0 and clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared in each onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in the options menu; null until the menu is created or when the menu has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open or about to open. The OK and cancel handlers clear it,
     * and onPrepareDialog refuses to fill the view without it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It may be replaced by the service's instance when both describe
     * the same list, after which changes made through either reference affect both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveCache cacheBinding;
    /**
     * Cached seek bar. refreshPlayerControls looks it up again on each call, and onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate looks the id up; used for the app-name fallback in share texts.
     */
    int appNameId = -1;
    /**
     * Sound request waiting for a permission grant or the write-settings screen; -1 in both fields
     * means nothing is pending, and the finish and cancel paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * One toast reused by showToast, so quick taps replace the shown message rather than queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Starting colors, kept until applyToolbarColors finds a supplied or themed color.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry in the track context menu and the share action in
     * onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Toggled by each blink tick; the tick shows the current-time label when this is true and
     * hides it when false, so the label alternates.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread, so loader callbacks post dialog work through it
     * to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh launch. -1 means none,
     * and a set value takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Private delegates
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once a bindService from onStart or playTrackAt connects. audioService must be set
        // before refreshPlayerControls and isPlayingThisPlaylist read it, and the playlist
        // hand-off must finish before auto-play so the chosen index refers to the agreed list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; if get() returns null, the later
            // null checks skip the service work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();

            // Ensure blinking is only happening if needed
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If service does have a playlist, assign it to the local copy if they're the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance lets the shuffle order and current index
                        // set during playback show in this screen's list.
                        playlist = servicePlaylist;
                        // Places that hand the service a list reset startIndex to 0, and most also
                        // turn play-when-ready off, before any explicit play intent is sent.
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If service has no playlist, just assign it the full list
                else {
                    // A missing or empty service list is replaced by the local one, so later play,
                    // next and previous intents act on this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }

                // Check if a specific track should be auto-played
                if (autoPlayTrack >= 0) {
                    // An explicit launch track wins over playing the first track, and both flags
                    // are cleared so a later reconnection does not start playback again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Check if the first track should be auto-played
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last because getPlaylistMode and getRepeatMode may consult
            // the newly adopted playlist or the service.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, and
        // onStart binds again when the flag is false.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // After this the cache menu actions call the service directly instead of starting it
            // with intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the older file is merged, so merged entries
            // land in the shared cache.
            cacheService.switchCache(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete("Audio174432_cache.dat");
        }

        // Clearing cacheBinding alongside the flag leaves no binding reference after a
        // disconnection.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible to signal paused
     * playback; the tick rate comes from BlinkHelper, and stopBlinking makes the label visible
     * again.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, rescheduling itself through the seek bar's
     * handler, so it stops on its own once playback stops or the service reference is gone;
     * refreshPlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is available; the bar is still given -1, which
                // ProgressBar clamps to its minimum, and the label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Post itself again delayed only if still playing
                if (audioService.isPlaying()) {
                    // The repost happens only while playing, so a pause ends the loop after the
                    // current tick.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    // Private static methods
    private static String analyticsEventName() {
        // Yields "audio_event": the literal is lower-cased before the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }


    // Private properties
    private boolean isPlayingThisPlaylist() {
        // True only when both lists exist and isSameAs matches them. Most service-driven UI
        // updates are gated on this so playback started from another screen does not move these
        // controls.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission comes with installation, so true is returned;
     * from M on the user grants it on a system screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE report returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity preferences
     * that hold the list scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.AudioActivity", MODE_PRIVATE);
    }

    // Protected properties
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 for either color means none was supplied; the control bar takes a supplied background
     * color, and applyToolbarColors resolves the accent either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // Use bgColor if one was supplied
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // Private methods
    private void applyToolbarColors(int accentColor) {
        // -1 means no accent color was supplied, so take it from the toolbar theme
        if (accentColor == -1) {
            // Tints every control-bar view from the accent. With no supplied accent the text color
            // of the toolbar theme is used; if that theme attribute is missing the previous
            // accentColor stays.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // dimColor starts equal to the accent and becomes the theme's secondary text color when a
        // toolbar theme exists; the shuffle and repeat indicators use it for their off state.
        dimColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Each control is looked up and tinted separately, and a view that is not found is
        // skipped, which covers a control bar that did not inflate.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Stores the request first so the asynchronous paths, the rationale dialog and the system
     * prompt, can finish it later in onRequestPermissionsResult. The request code doubles as the
     * permission request code, so it must be one of the three sound codes to be routed back; with
     * storage access already granted the sound is set immediately.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog's OK asks for the permission with the stored code; cancel,
                // back or any other button drops the pending request.
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show permission request
                                    ActivityCompat.requestPermissions(Audio174432.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    // Cancel
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // An unknown request code sets nothing but still clears the pending pair below.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset all fields since operation is complete
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not write system settings: after the user confirms, the
     * manage-write-settings screen opens for this package, and onActivityResult re-checks
     * canWriteSettings and resumes through requestSoundPermissionAndSet with the stored pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system screen that grants the write settings permission
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps051"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            // Cancel
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The answer arrives by
     * broadcast, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist
     * instead; maxAgeMillis is forwarded unchanged in the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.LOAD", null, this, Audio174432_PlaylistManager.class);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio174432_playlist.json");
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the stored preference, so
     * getRepeatMode returns it from then on; a null or empty message shows no toast, which the
     * options-menu callers pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // commit writes synchronously, so the next getRepeatMode call, for example from
        // onPrepareOptionsMenu, already sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds a share text for one track: the title with any of album, artist and year in
     * parentheses, plus the URI for streamed items, wrapped in the listening_to string. For
     * example title Intro, album Live, artist Band and no year give "Intro (Live, Band)". With no
     * title the URI alone is used, and a null item or an item with neither gives an empty string
     * to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Commas appear only between present parts: album and year without artist give
                // "(Live, 1)" style output, and artist alone gives "(Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Streamed items also carry their URI, separated from the title by one space.
                if (item.isStreamed()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * One listener serves both buttons, so callers switch on the which value; dismissing with back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, choiceListener)
            .setNegativeButton(android.R.string.cancel, choiceListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Fills the dialog fields for a stream. ShoutcastInfo.empty() is compared by reference, so
     * only null or that instance selects the plain branch. With a song title the title field
     * becomes the item title, a blank line and the song title; the shoutcast field stacks status,
     * listeners, peak, maximum and bitrate lines.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else {
            // The platform line separator joins the lines of both multi-line fields.
            String newLine = System.getProperty("line.separator");

            // Metadata information has been successfully parsed, so display it
            trackTitle = (shoutcastInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + shoutcastInfo.getSongTitle() : item.title);
            // A serverStatus of 0 reads as offline, and any other value reads as online.
            trackShoutcast = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        // Artist, album and year are emptied in both branches, which hides their sections when
        // onPrepareDialog fills the view.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the loader state at once and posts the dialog swap to the UI-thread handler, so the
     * dialog calls run on that thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        loadTask = null;
        pendingItem = null;

        // Handle callback on the UI thread
        if (handler != null) {
            // The preparing dialog is removed before the fields are set and the info dialog shown,
            // so only one of the two is up at a time.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss progress dialog and show standard one
                    removeDialog(DIALOG_PREPARING_TRACK_INFORMATION);

                    // Set fields used for dialog
                    applyTrackInfo(item, shoutcastInfo);

                    // Display dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The local list is shuffled here. The service's list is shuffled separately only when there
     * is no local list or hasSameOrder reports false. This way a list that shares the local
     * order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String msg) {
        // The local list takes the new order first; the service list is handled afterwards so its
        // shuffle can be compared with the local order.
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update current playlist's mode
        Playlist currentList = (audioService != null ? audioService.getPlaylist() : null);
        if (currentList != null) {
            currentList.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !currentList.hasSameOrder(playlist))) {
                currentList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, which getPlaylistMode and onPrepareOptionsMenu read back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True for a non-null URL other than the recorded bad one; a null URL counts as not differing,
     * which sends it to the empty-info path in onPrepareDialog.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service to map the name to a local path, then checks that the file
     * exists; a null or empty name or an unbound service gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping what the service is
     * playing. A null service list is simply replaced. A service list that matches neither the
     * local list nor the loaded list is left alone; otherwise the loaded list points at the
     * service's current track and takes its playback state before replacing the service's list.
     */
    private void mergeServicePlaylist(Playlist loadedList) {
        if (audioService == null || loadedList == null) {
            return;
        }

        Playlist srvList = audioService.getPlaylist();
        if (srvList != null) {
            Playlist.syncState();

            if (!srvList.matches(playlist)) {
                if (!srvList.isSameAs(loadedList)) {
                    return;
                }

                // Preserve the service's current track in the loaded list
                int newIndex = srvList.getCurrentIndex();
                // The service list's own index is used only when it points at the item the service
                // is actually playing; otherwise the playing item is searched for in the loaded
                // list, first as an item and then by URI.
                if (newIndex == -1 || !AudioItem.areSame(srvList.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem srvTrackItem = audioService.getCurrentItem();
                    if (srvTrackItem != null) {
                        newIndex = loadedList.indexOf(srvTrackItem);

                        // If matching track can't be found directly, try to match by URI instead
                        if (newIndex == -1) {
                            newIndex = loadedList.indexOfUri(srvTrackItem.uri);
                        }
                    }
                    else {
                        newIndex = -1;
                    }
                }

                // Ensure current track is initialized
                if (loadedList.isValidIndex(newIndex)) {
                    // Only a valid index is applied; -1 from failed lookups leaves the loaded
                    // list's own current index.
                    loadedList.setCurrentIndex(newIndex);
                }
            }

            // Copying the service's state lets the list rows show whether the adopted track is
            // playing or paused.
            loadedList.playbackState = audioService.getState();
        }

        audioService.setPlaylist(loadedList);
        audioService.startIndex = 0;
    }

    /**
     * Shows an indeterminate progress bar as the refresh item's action view. Before the options
     * menu exists it only records the request, which onCreateOptionsMenu replays.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view when the item exists and always drops a pending spinner request, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null and empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Moves the local list's current index, confirms the adapter has an item there, then hands the
     * list to the service and starts a play intent carrying the index. Without a bound service it
     * returns after moving the index, so nothing plays. The same intent binds the service if
     * needed, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Ensure the track exists in this playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the index exists, so an index outside the
        // shown rows plays nothing.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService == null) {
                return;
            }

            // Set the playlist on the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", index);
            startService(i);

            // Dropping the cached title view makes refreshPlayerControls treat the title as unset
            // and take the service's now-playing text for the new track once the service is
            // prepared.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has telephony. Each
     * failure shows a long toast; on success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams can't be set as a sound
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName fills the sound kind into the message and throws for
                        // any type other than the three RingtoneManager types used here.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set without telephony
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a full rebuild. A playlist built from an expander with only folder, save mode, modes
     * and id set is published through setCurrentPlaylist, and the manager is given the resource
     * arrays for files, titles, descriptions and types plus the JSON file to save into. The reply
     * is PLAYLIST_EXPANDED or an ERROR broadcast, both of which can stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174432_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio174432/playlist_549618_57219_174432";
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        // Current shuffle and repeat preferences are copied into the expander, and
        // PlaylistManagerReceiver applies them again when the list comes back.
        expander.order = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio174432_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174432_track_files);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174432_track_titles);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174432_track_descriptions);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174432_track_types);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio174432_playlist.json");
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        updateRefreshMenuItem();
    }

    /**
     * The label is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no-track
     * comparisons follow the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starting an already running timer is left to BlinkHelper.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time label has been looked up, because the label is made visible
     * again after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            // Always show text quickly so there's no delay
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up if it was dropped in onStop, then zeroes both the bar and the
     * current-time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through their getters, so preferences win over the list and service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll position, and then gives auto-play a chance. Auto-play starts only when the service
     * is stopped, or paused on another list, so reopening the screen while its own list plays
     * leaves playback alone. The flags are cleared once both playlist and service exist, even when
     * nothing started; without a service they stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        // Ensure the RecyclerView exists before attempting to init/update it
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174432));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaylistPosition, 0 when
            // nothing was saved.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Playlist should start playing if it wasn't already
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared inside its branch, and the shared reset below then clears
            // autoPlayPending for both branches.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            // Reset auto-play pending
            autoPlayPending = false;
        }
    }

    /**
     * Rebuilds the control bar from the service. When this list is not playing it zeroes
     * everything, shows no track, stops blinking and redraws the rows. Otherwise, once prepared,
     * the seek bar's maximum becomes the duration, both time labels follow, and the progress
     * updater is posted while playing; the seek listener is reattached on each call.
     */
    private void refreshPlayerControls() {
        // Looked up on each call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            int currentPosition;

            // Before preparation the duration is unknown, so only the progress is zeroed and the
            // old maximum stays.
            if (audioService.isPrepared()) {
                // After the media player is ready to play, set the seekbar max
                seekBar.setMax(audioService.getDuration());

                // Update the title text, overriding only if there's no current value or if set as no track
                if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    // The service text replaces the title only when no title has been shown or it
                    // still reads no track, so an error message set by the receiver is not
                    // overwritten.
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                // Set progress to current position
                currentPosition = audioService.getPosition();
                // TimeFormatter turns the millisecond position into the label text; -1 means no
                // position and shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set total time
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // Post progress updater only if currently playing
                if (audioService.isPlaying()) {
                    // Posting at 1000 ms starts the progressUpdater loop, which keeps rescheduling
                    // itself while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Set listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; in every
                    // user drag the label still follows the thumb.
                    if (fromUser && audioService != null) {
                        // Only seek if service is playing the activity's playlist
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only when playing and the service plays this list; otherwise play is shown, so
     * of the two buttons found exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean matchesPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matchesPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matchesPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with dimColor; SHUFFLE keeps the current
     * drawable and tints it with the accent, so an accented indicator means shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int color;

        // Set the drawable
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = dimColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent, and
     * ALL_TRACKS the repeat icon in the accent; the tint applied after the switch decides the
     * final color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color;

        // Set the drawable
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = dimColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The list is published with setCurrentPlaylist before the SAVE intent starts, the same
     * hand-off order expandPlaylist uses.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.action.SAVE", null, this, Audio174432_PlaylistManager.class);
        i.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME", "Audio174432_playlist.json");
        Audio174432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in the activity preferences; nothing is written without a
     * layout manager.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int rawIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (rawIndex == RecyclerView.NO_POSITION) {
                rawIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", rawIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name, or SEQUENTIAL when none is stored, decides the mode; the fallbacks to the
     * playlist, then the service, then SEQUENTIAL run only when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder mode = (prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getPlaylistMode for repeat: the stored name or OFF by default, with the
     * playlist, service and OFF fallbacks only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other type throws
     * IllegalArgumentException rather than returning a blank name.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        return getString(resId);
    }


    // Public methods
    @Override
    public void onClick(View view) {
        // Routes control-bar taps by view id. Play, pause and stop go to the service as intents;
        // previous and next go to the service only while it plays this list and otherwise just
        // move the local current index and redraw the rows. Shuffle toggles between two modes and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back, each with a toast.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands the local list to the service first, so the index below selects from this
            // screen's tracks; a null playlist gives index 0.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            startService(i);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        }
        else if (id == R.id.prev) {
            // Moving the local index while another list plays leaves that playback untouched and
            // only changes which track a later play starts.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle is read back from preferences, so the toggle follows the stored mode even if
            // the list's own order differs.
            Playlist.PlaylistOrder mode = getPlaylistMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances one step, for example OFF to ONE_TRACK, and the toast names the
            // new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position set in onCreateTrackContextMenu, and the group chooses the action. An id
     * of -1 goes to super. Every handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem audioItem;
        boolean matchesPlayer;
        switch (group) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    // Whatever getItem returns for the position decides; a null item shows no
                    // dialog.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Showing the preparing dialog runs onPrepareDialog, which reads
                        // pendingItem to start the right loader, so pendingItem is set first.
                        showDialog(DIALOG_PREPARING_TRACK_INFORMATION);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound action first secures the write-settings permission, then storage
                // access, and only then sets the sound.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_RINGTONE, id);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIF_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_ALARM_SOUND, id);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SHARE:
                // The share text comes from buildNowPlayingText, with the app name used when the
                // text is empty; missing playlist or item gives a long toast instead.
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Downloads a cacheable, non-live track and arranges playback of the same index once
            // the download completes, with the playlist id, manager prefix and title attached so
            // the service can locate the track.
            case CONTEXT_MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request download and start playback once it completes
                        int requestCode = IdGenerator.next();
                        // Fresh request codes from IdGenerator stop getService from reusing an
                        // earlier PendingIntent for another track, since PendingIntent matching
                        // ignores extras such as the track index.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This intent will be fired when download completes
                        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX", Audio174432_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE", title);
                        }

                        // Set intent to refetch playlist if it doesn't exist
                        Intent loadIntent = Audio174432_PlaylistManager.createLoadIntent(this, "Audio174432_playlist.json");
                        // The nested load intent lets the playlist be reloaded from the JSON file
                        // when the service receives the play intent.
                        playIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // If the cache service is already available, queue the download directly
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        }

                        // Otherwise start the service with the correct arguments
                        else {
                            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CACHE_LOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Plain downloads use the same eligibility checks as download-and-play but no
                    // autoplay intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            Intent i = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_LOAD_TRACK:
                // Both groups share playTrackAt, so a load entry also starts playback.
                playTrackAt(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Ensure the item is the current one on the playing list
                matchesPlayer = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                // Turning play-when-ready off before the pause intent keeps the service from
                // resuming on its own when preparation finishes.
                if (matchesPlayer) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            case CONTEXT_MENU_GROUP_STOP:
                // Ensure the item is the current one on the playing list
                matchesPlayer = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (matchesPlayer) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            case CONTEXT_MENU_GROUP_REWIND:
                // Rewind resets the saved cache progress of the track to 0. When it is the playing
                // track of this list the service also seeks to 0; the rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(id), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                // A bound cache service deletes the cached file directly; otherwise the DELETE
                // intent asks the started service to do it.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent i = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and listeners come first, then saved state, then the launch
        // intent decides auto-play, and only then is the playlist loaded or built, since
        // refreshPlaylistAdapter reads the auto-play fields and recyclerView.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio174432_activity_title);

        // Inflate the music controls, hiding the stub if it fails to inflate
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up player control listeners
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleSwitch = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleSwitch != null) {
            shuffleSwitch.setOnClickListener(this);
        }
        ImageButton repeatSwitch = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatSwitch != null) {
            repeatSwitch.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; the calls below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore state during onCreate so custom attributes such as lastBadHtml can be read
        boolean isTrackInfoOpening = false;
        if (savedInstanceState != null) {
            // The saved flag lets the info dialog refill itself when the managed dialog is
            // restored.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the screen was recreated mid-fetch; this flag then
            // removes the age limit on the playlist file.
            isTrackInfoOpening = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status is shown at once; later refreshes from the service may replace it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Now get the intent extras
        boolean callFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack counts only on a fresh launch, so recreating the activity, for example
            // after rotation, does not restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            callFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Restored instances and launches from a notification never auto-play the first track.
        autoPlayPending = (savedInstanceState == null && !callFromNotification);

        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so only the flags are recomputed; otherwise expandable playlists are loaded from file
        // and static ones are built here.
        if (!Audio174432_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays to decide whether the manager
            // must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174432_track_types, R.array.Audio174432_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is being shown or fetched, ignore the playlist file's age
                long maxAge = (isTrackInfoOpening || showingTrackInfo ? 0L : 86400000L);
                // maxAge is 0 when track info is open or pending and 86400000 ms, that is 24
                // hours, otherwise.
                loadPlaylistFile(maxAge);
            }
            else {
                // Playlist is statically defined, so load up the list immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio174432/playlist_549618_57219_174432";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio174432_track_files, R.array.Audio174432_track_titles, R.array.Audio174432_track_descriptions, R.array.Audio174432_track_types);
                resources.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                resources.order = getPlaylistMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                // A static list is built from the four resource arrays with the stored modes and
                // the class name as id, then shown immediately.
                playlist = resources.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // A restored instance already has these flags from the saved state, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio174432_track_types, R.array.Audio174432_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist manager is still busy, so the refresh animation should be started
            if (Audio174432_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is cast without a null check; only the display result is checked.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; the activity keeps it until removeDialog, and
        // onPrepareDialog runs before every showing. The preparing dialog's cancel stops a running
        // loader and removes the dialog so the next request rebuilds it; the info dialog's OK and
        // cancel both clear showingTrackInfo.
        switch (id) {
            case DIALOG_PREPARING_TRACK_INFORMATION: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PREPARING_TRACK_INFORMATION);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFORMATION:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills it later and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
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

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the preparing dialog this starts the fetch; for the info dialog it copies the track
        // fields into the kept view.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PREPARING_TRACK_INFORMATION:
                // Loader choice: a live stream gets metadata unless its URL is the recorded bad
                // one, a bundled asset has its tags read from the file descriptor, and any other
                // item has its tags read from the remote URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            // Load the stream's shoutcast metadata in the background
                            pendingItem = item;
                            // The callback keeps the item, so its result goes to showTrackInfo for
                            // this track even if pendingItem changes meanwhile.
                            MetadataLoadTask.Callback metadataListener = new MetadataCallback(this, item);
                            MetadataLoadTask metadataTask = new MetadataLoadTask(metadataListener);
                            loadTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }

                        // This URL is known to have no shoutcast information, so skip the request
                        showTrackInfo(item, ShoutcastInfo.empty());
                        // The empty info instance selects the plain branch of applyTrackInfo, so
                        // the dialog shows title and description only.
                        return;
                    }

                    // The same listener type serves both tag loaders, so asset and remote results
                    // fill the dialog the same way.
                    pendingItem = item;
                    TrackInfoCallback tagListener = new TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        // Read the tags from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        loadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the file name alone.
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened ends the fetch here; loader state is
                            // cleared before the fallback runnable is posted.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show the information that is available without tags
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Read the tags from the remote file
                    ChannelInfoTask remoteTask = new ChannelInfoTask(tagListener);
                    loadTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the error runnable is posted
                // to remove the preparing dialog.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;

            case DIALOG_TRACK_INFORMATION:
                // Returning early leaves the dialog with whatever the view held before.
                if (!showingTrackInfo || trackInfoView == null) return;

                // Every section below follows one rule: a non-empty field shows its heading,
                // divider line and text, and a null or empty field hides all three. The title
                // falls back to the no-title string instead of hiding.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                // Shoutcast data
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits for the view to be laid out, since scrolling before
                            // the text is measured has no effect.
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
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sharing on pins the share item to the toolbar with its icon; sharing off removes it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share option if it should be disabled
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Remove the refresh item if it isn't needed, or start its progress if that was requested before the menu existed
        if (needRefreshAction) {
            // The refresh item found here is what updateRefreshMenuItem and stopRefreshAnimation
            // act on later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Invoke super() to add remaining core global options
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same container that onCreate filled.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any info loader is cancelled so its result no longer reaches this activity's dialogs;
        // the service reference is dropped and the blink timer stopped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        int itemId = item.getItemId();
        // Handled items return true and skip super. The repeat items return false without a
        // playlist, and both shuffle items return false after applying the mode, so those also
        // reach super.
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list can reopen at
                // the same row.
                savePlaylistPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                retVal = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                else {
                    retVal = false;
                }
                break;

            case R.id.share:
                String msg = "";
                // Prefers the service's now-playing text when it is prepared, adding the stream
                // URI; otherwise the local list's current track; otherwise the app name, so some
                // text is shared in every case.
                if (audioService != null && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, status);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isStreamed()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the local list has a current track; buildNowPlayingText then
                    // wraps it in the listening_to string.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);

                retVal = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                retVal = true;
                break;

            default:
                retVal = false;
                break;
        }

        return (retVal ? retVal : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings round trip is handled here. A grant resumes the stored sound
        // request, which next checks storage permission, and a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User granted permission, so invoke request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Cancel
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code picks the sound type and pendingTrackIndex the track. An empty result
        // array means the request was interrupted and sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset pending request
        pendingRequestCode = -1;
        // The pending pair is cleared after every result, including codes passed to super.
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Submenu radio items are only checked here; choosing one runs onOptionsItemSelected,
        // which applies the mode.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu sub = modeMenu.getSubMenu();
            if (sub != null) {
                // Check the correct submenu radio item, but don't set the mode on the playlists
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                MenuItem shuffleItem = sub.findItem(shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                // Check the correct submenu radio item
                Playlist.RepeatMode repeat = getRepeatMode();
                int submenuRes;
                // OFF and any other value both check the off item.
                switch (repeat) {
                    case OFF:
                    default:
                        submenuRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuRes = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = sub.findItem(submenuRes);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Saving the list position here stores it whenever the screen leaves the foreground,
        // before onStop saves the playlist file.
        super.onPause();

        // Save playlist position
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Returning to a stopped screen refreshes an expandable list: an EXPANDED status re-runs
        // expansion, a SAVED status reloads the file with the 24-hour limit, and any other status
        // does nothing.
        super.onRestart();

        // Re-expand or reload the playlist if it's expandable
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio174432_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // Otherwise reload the saved file
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the retain path ran; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores, under the same keys. The scroll offset is read from the
     * live dialog view only while track info shows, and pendingItem is stored only while a fetch
     * is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);

        // Save primitive instance data
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream type is read again on each start so a changed preference applies when the
        // screen returns.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding marks a bind in progress, so the bind is not repeated and onStop
            // unbinds even if the connection has not arrived yet.
            serviceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field, so starts and stops stay paired.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed from whatever service reference is held; onServiceConnected
        // refreshes them again once the binding arrives.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio174432_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also runs for a bind still in progress, so a connection arriving later is not
        // left bound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // A spinner left running when the screen stops is cleared along with any pending request
        // for it.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and a group that onContextItemSelected
        // switches on; the info entry appears only when the item exists, and the ringtone entry
        // also needs telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add option to set as ringtone if the device has telephony
        if (canSetRingtone && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound option
        if (canSetNotificationSound) {
            menu.add(CONTEXT_MENU_GROUP_NOTIF_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound option
        if (canSetAlarmSound) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add option to share selected track
        if (canShare) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }


    // Inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the player service's local broadcasts. All of them are ignored unless the
         * service plays this screen's list, so playback from another screen does not drive these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't process intent if the service isn't playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows pause at once and zeroes the position while the track loads,
                    // Stopped zeroes everything, Playing rebuilds the bar from the service, and
                    // Paused shows play and starts blinking the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status if it's set to something other than the default
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh list so current player status shows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn for every state change so each row's status mark follows the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action)) {
                // Get current position and set the seek bar
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Set current time text for the player
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text is blanked when the
                // service is stopped and the title already shows something other than no track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            }
            else if (!"com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action)
                && "com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED has no handling of its own; only ERROR reaches this branch, and a
                // non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. Loaded and expanded lists are adopted the same
         * way: syncBoth compares the service's list with the old local list before it is replaced,
         * the stored modes override the list's own, and the list is merged into the service and
         * shown. A loaded list is then saved again, and NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service should be given the loaded list
                boolean syncBoth = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the previously-set shuffle mode and repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getPlaylistMode();

                // getCurrentPlaylist is the static hand-off slot also used by expandPlaylist and
                // savePlaylistFile; an empty slot leaves the screen unchanged.
                Playlist loadedList = Audio174432_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    // Merge with the service's playlist
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // The adopted list is written back to the playlist file.
                    savePlaylistFile();

                    // If flag is set, sync local playlist with the one on the service
                    if (syncBoth) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // Blink the time text if paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved file the list is rebuilt from the resource arrays, which also
                // shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether the service should be given the expanded list
                boolean syncBoth = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Preserve the previously-set shuffle mode and repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getPlaylistMode();

                Playlist loadedList = Audio174432_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;

                    // Merge with the service's playlist
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // If flag is set, sync local playlist with the one on the service
                    if (syncBoth) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list was delivered.
                stopRefreshAnimation();
            }
            else if (!"com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.E.L.I.lab.dev3939.andapps051.Audio174432.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored. For ERROR only the ERROR_EXPANDING status changes the
                // screen, by stopping the spinner; saving and loading errors change nothing.
                String type = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
                if (type != null) {
                    PlaylistStatus statusType = PlaylistStatus.valueOf(type);
                    switch (statusType) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player, track by
     * track, stopping early when cancelled. A downloaded flag without its file, or with caching
     * off, is cleared; a DOWNLOADED status gets the flag when the file exists and is reset to NONE
     * otherwise. onPostExecute redraws the rows only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read from the background thread; it must be set
         * before execute.
         */
        Audio174432 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // means no redraw.
            if (owner.playlist == null || owner.cacheService == null) {
                return cacheChanged;
            }

            boolean cacheEnabled = CachePreferences.isEnabled();
            boolean cacheWifiOnly = CachePreferences.isWifiOnly();

            if (owner.audioService != null) {
                boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // current only matters together with samePlaylist, which every player-related
                // check below also requires.
                AudioItem current = (samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                // Loop through items and sync their statuses to the cache service
                int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean matchesPlayer = item.isSameItem(current);

                    if (owner.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            // Ensure status matches cache file on disk
                            if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.localPath))) {
                                owner.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                            if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.localPath)) {
                                owner.cacheService.setDownloaded(uri, true);
                            }
                            // Otherwise reset the status
                            else {
                                owner.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                            }
                            cacheChanged = true;
                        }

                        CacheItem.CacheItemStatus status = cacheItem.status;
                        // With wifi-only caching, queued downloadable tracks are requested again;
                        // this check and the stale-playback reset are exclusive, so a queued item
                        // is not reset here.
                        if (cacheWifiOnly && status == CacheItem.CacheItemStatus.QUEUED) {
                            // Start downloading items that are queued
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.cacheService.requestDownload(item.uri);
                            }
                        }

                        // Reset any items left in a playing state that the service isn't playing
                        else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !matchesPlayer)) {
                            // PLAYING or STREAMING records for a track the player is not playing
                            // are set to STOPPED.
                            owner.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                            cacheChanged = true;
                        }
                    }

                    // Set player service status if it's playing or paused
                    if (samePlaylist && matchesPlayer) {
                        CacheItem.CacheItemStatus playerStatus;
                        if (owner.audioService.isPlaying()) {
                            playerStatus = (owner.audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                        }
                        else {
                            // A stopped player leaves the cache status as it is.
                            if (!owner.audioService.isPaused()) {
                                continue;
                            }
                            playerStatus = CacheItem.CacheItemStatus.PAUSED;
                        }
                        owner.cacheService.updateStatus(uri, playerStatus);
                        cacheChanged = true;
                    }
                }
            }
            else {
                // Without a player reference only the downloaded flags are reconciled; continue
                // skips records that already agree with the disk.
                int count = owner.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.uri;

                    if (owner.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            // Ensure status matches cache file on disk
                            if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.localPath)) {
                                continue;
                            }
                            owner.cacheService.setDownloaded(uri, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.localPath)) {
                                owner.cacheService.setDownloaded(uri, true);
                            }
                            // Otherwise reset the status
                            else {
                                owner.cacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                            }
                        }
                        cacheChanged = true;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground, and a cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // If cache contents have changed, refresh the list
            if (!isCancelled() && ((Boolean) result).booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Matches the set-ringtone service's two result actions; neither branch changes the
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Bridges MetadataLoadTask to the activity for one stream item: loaded info goes to
     * showTrackInfo, which posts the dialog swap to the UI thread.
     */
    final class MetadataCallback implements MetadataLoadTask.Callback {
        final Audio174432 owner;
        final AudioItem item;
        MetadataCallback(Audio174432 theOwner, AudioItem theItem) {
            owner = theOwner;
            item = theItem;
        }
        @Override
        public final void onInfoLoaded(ShoutcastInfo info) {
            owner.showTrackInfo(item, info);
        }
        @Override
        public final void onError(String url, int errorCode) {
            // only these two error codes keep the stream URL
            if (errorCode == MetadataLoadTask.ERROR_HTTP_STATUS || errorCode == MetadataLoadTask.ERROR_NOT_STATUS_PAGE) {
                // Recording the URL makes the next info request for this stream skip the metadata
                // fetch and show empty metadata.
                owner.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the owner's track fields for one item and shows the track info dialog in place of the
     * preparing dialog.
     */
    final class TrackInfoListener implements TrackInfoCallback {
        final Audio174432 owner;
        final AudioItem item;
        TrackInfoListener(Audio174432 theOwner, AudioItem theItem) {
            owner = theOwner;
            item = theItem;
        }
        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(DIALOG_PREPARING_TRACK_INFORMATION);
            owner.loadTask = null;
            owner.pendingItem = null;
            owner.trackTitle = item.title;
            // A null info leaves artist, album and year empty, which hides those sections in
            // onPrepareDialog.
            if (info != null) {
                owner.trackArtist = info.artist;
                owner.trackAlbum = info.album;
                owner.trackYear = info.year;
            }
            else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.startBlinking();
            owner.showDialog(DIALOG_TRACK_INFORMATION);
        }
    }

    /**
     * Posted when an asset cannot be opened: shows the info dialog with the item's title and
     * description only, clearing the loader state the way the tag callback does.
     */
    final class TrackInfoRunnable implements Runnable {
        final Audio174432 owner;
        final AudioItem item;
        TrackInfoRunnable(Audio174432 theOwner, AudioItem theItem) {
            owner = theOwner;
            item = theItem;
        }
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PREPARING_TRACK_INFORMATION);
            owner.loadTask = null;
            owner.pendingItem = null;
            owner.startBlinking();
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFORMATION);
        }
    }

    /**
     * Removes the preparing dialog, as the success paths do, and reports the failure in a long toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Audio174432 owner;
        TrackInfoErrorRunnable(Audio174432 theOwner) {
            owner = theOwner;
        }
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PREPARING_TRACK_INFORMATION);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
