/*
 * Shows one screen's audio playlist and drives playback through a bound AudioService, mirroring
 * the service's state in a seek bar, time labels, a title line and play/pause buttons. onCreate
 * either builds the playlist at once from resource arrays or asks the Audio104415_PlaylistManager
 * service to load or expand it, with results arriving later through PlaylistManagerReceiver.
 * onStart binds the audio service and registers local broadcast receivers; onServiceConnected
 * reconciles the service's playlist with the local one and may start autoplay; onStop saves,
 * unbinds and unregisters. A per-track context menu leads to a track info dialog, setting a track
 * as ringtone, notification or alarm sound behind two permission steps, sharing, and cache
 * actions. Repeat and shuffle choices are stored in shared preferences and pushed to both the
 * local and the service playlist.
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
 * The activity is itself the click listener for the transport buttons and the adapter's
 * track-click and context-menu listener. playlist is the local list and audioService is set only
 * once the binding connects, so nearly every path checks one or both for null before use.
 */
@SuppressWarnings({"WeakerAccess", "StringConcatenationMissingWhitespace", "PointlessBooleanExpression", "NonConstantFieldWithUpperCaseName", "LocalCanBeFinal", "ConstantConditions"})
public class Audio104415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ItemMenuListener  {

    // Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle:
    // GETTING_TRACK_INFO_DIALOG is the progress dialog whose preparation starts the lookup, and
    // TRACK_INFO_DIALOG shows the lookup's results.
    protected static final int TRACK_INFO_DIALOG = 2,
                               GETTING_TRACK_INFO_DIALOG = 3;
    // -1 means the app name id has not been read yet.
    int appNameId = -1;

    // Track info strings are filled by fillTrackInfo or restored from the saved instance state;
    // onPrepareDialog hides the heading, separator and text of every one that is null or empty.
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    // The track whose info is being fetched; onPrepareDialog reads it, showTrackInfo and a
    // cancelled progress dialog clear it, and a non-null value after recreation marks the info as
    // still pending.
    AudioItem trackInfoItem;
    // Held so the progress dialog's cancel listener and onDestroy can cancel the running lookup;
    // set to the metadata, asset or channel task chosen in onPrepareDialog.
    TrackInfoTask trackInfoTask;
    // Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState, reapplied by a
    // posted runnable in onPrepareDialog, and reset to 0 each time new info is shown.
    int trackInfoScrollY;
    // Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it stays
    // null until the info dialog has been created once.
    private View trackInfoView;
    // A stream uri compared by isDifferentFromLastBad; a live stream whose uri equals it skips the
    // metadata request and shows empty stream info. It is saved and restored under the key
    // "LastBad7Html".
    volatile String lastBadHtml;

    // The sound type and track remembered while a permission dialog or the system settings screen
    // is open; -1 in either means nothing is pending, and every outcome path resets both to -1.
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    // These three codes serve both as the requestPermissions request code and as the type switched
    // on in setSoundWithPermission and onRequestPermissionsResult, so they must stay distinct from
    // each other.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    // Request code for the system write-settings screen; onActivityResult matches it to replay the
    // pending sound request.
    private static final int WRITE_SETTINGS_CODE = 50;
    
    // Overwritten in onStart from PodcastPreferences.getStreamType, so the value given here holds
    // only until the first start.
    private StreamType playerMode = StreamType.STREAM;

    // A single toast reused by showToast, so quick toggles of shuffle or repeat replace the shown
    // text instead of queuing one toast after another.
    private Toast toast = null;

    // Builds the name from a lower-cased constant: "Audio" becomes "audio", giving "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Builds the share text for one track and returns it wrapped in the listening_to format
    // string. A title with details becomes "Song (Album, Band, 1999)" using only the parts
    // present, so an empty album with artist "Band" and year "1999" gives "Song (Band, 1999)". A
    // streamed item gets its uri appended; a track without a title falls back to its uri, and a
    // null item or one with neither title nor uri passes an empty string.
    private String formatTrackTitle(AudioItem audioItem) {
        String notPlaying = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if ((titleText != null) && (titleText.length() > 0)) {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
                boolean hasArtist = (artistText != null) && (artistText.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title such as "Song" stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = titleText + " (";
                    // The first present part is written without a leading comma and each later one
                    // gets ", " before it, which is why the nesting branches on which part comes
                    // first.
                    if (hasAlbum) {
                        details += albumText;
                        if (hasArtist) {
                            details += ", " + artistText;
                        }
                        if (hasYear) {
                            details += ", " + yearText;
                        }
                    } else {
                        if (hasArtist) {
                            details += artistText;
                            if (hasYear) {
                                details += ", " + yearText;
                            }
                        } else {
                            if (hasYear) {
                                details += yearText;
                            }
                        }
                    }
                    titleText = details + ")";
                }
                if (audioItem.isStreamed()) {
                    notPlaying = ((titleText.length() > 0) ? titleText + " " : titleText) + audioItem.uri;
                } else {
                    notPlaying = titleText;
                }
            } else {
                // With no title the uri is used alone; if the uri is also null or empty,
                // notPlaying stays the empty string.
                String uriText = audioItem.uri;
                if ((uriText != null) && (uriText.length() > 0)) {
                    notPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, notPlaying);
    }

    private Playlist playlist;
    private ActiveCache activeCache;

    // Stores the requested sound type and track first, because the permission result arrives later
    // in onRequestPermissionsResult, which reads pendingPermissionTrack. Without
    // WRITE_EXTERNAL_STORAGE it either explains the need in a confirm dialog or asks at once,
    // using the type as the request code. With the permission held it sets the sound right away
    // and clears the pending values.
    private void setSoundWithPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an AlertDialog with an explanation and a button to trigger the request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType, i.e. the
                                        // sound type, so onRequestPermissionsResult can tell which
                                        // kind of sound to set.
                                        ActivityCompat.requestPermissions(Audio104415.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // The negative button lands here, since showConfirmDialog uses
                                    // one listener for both buttons; clearing the pending values
                                    // stops onActivityResult from replaying the request later.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // refusal and drops the pending request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system dialog is requested directly; the pending
                // values stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission, do the thing!
            switch(type) {
                // Maps the request constants onto RingtoneManager types; a type outside these
                // three sets nothing, yet the pending values below are still cleared.
                case PERMISSION_REQUEST_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Sets up views and restores state, then chooses how the playlist is obtained: synchronously
    // from resource arrays when it cannot be expanded, or through the playlist manager service
    // otherwise. The audio service is bound later in onStart, so no playback UI that needs the
    // service is final here.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all three receivers through this
        // manager.
        manager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio104415_activity_title);

        // Inflate an optional stub view to get music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when the layout has no music controls or the stub was already inflated,
        // in which case the controls are looked up directly below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout file instead of
            // taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                // If we couldn't inflate the stub, hide it.
                stub.setVisibility(View.GONE);
            }
        }

        // Check for audio service buttons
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next call dereferences the result
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Read once per activity instance; the -1 sentinel avoids looking the id up again.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the info dialog was showing or a lookup was in flight when the state was
        // saved; it forces the playlist load below to use a zero maximum age instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as pending even when the dialog itself was not showing,
            // since the lookup is restarted when the progress dialog is prepared again.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is put back into the title view so the recreated screen shows
            // the same status before the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores whether the refresh spinner was wanted before the options menu existed;
            // onCreateOptionsMenu shows it once the menu item is created.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean forcePlaylistStart = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The autoplay index is read only on a fresh launch; after recreation it is -1 so a
            // rotation does not restart a track.
            autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra(Audio104415.ARG_AUTO_START_TRACK_AT_INDEX, -1) : -1;
            forcePlaylistStart = startIntent.getBooleanExtra(ARG_FROM_NOTIFICATION, false);
        }

        // Autoplay of the first track applies only to a fresh launch that did not come from the
        // notification; a launch from the notification returns to whatever the service is already
        // doing.
        autoPlayOnStart = ((savedInstanceState == null) && (!forcePlaylistStart));
        
        // isLoading false means no playlist is held or being loaded by the manager, so this screen
        // must decide how to build one.
        if (!Audio104415_PlaylistManager.isLoading(this)) {
            // No Playlist loaded or loading
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio104415_track_types,
                                                       R.array.Audio104415_track_files);
            if (playlistExpandable) {
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) normally, and 0
                // while track info is showing or pending.
                long maxAgeMsec = ((!showingTrackInfo) && (!trackInfoPending)) ? (24L * 60L * 60L * 1000L) : 0L;
                // Expandable playlists offer the refresh menu item, which reruns the expansion
                // through expandPlaylist.
                refreshNeeded = true; // offer the option
                loadPlaylist(maxAgeMsec);
            } else {
                // We do not have a full track array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio104415/playlist_549618_57219_104415";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio104415_track_files,
                        R.array.Audio104415_track_titles,
                        R.array.Audio104415_track_descriptions,
                        R.array.Audio104415_track_types);
                resourceExpander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // There is a playlist loading or loaded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio104415_track_types,
                                                           R.array.Audio104415_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the options menu is not yet created, showRefreshAction only records the wish in
            // progressRunning and onCreateOptionsMenu shows the spinner later.
            if (Audio104415_PlaylistManager.isExpanding(this)) {
                // loading so show the progress indicator
                showRefreshAction();
            }
        }

        // Let the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats this when the base
        // class signals a later load.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded in displayRotation only when a default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation =  display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme read the text color from the toolbar theme attribute
        // instead of taking a given swatch.
        applyToolbarTheme(-1);

    }
    
    // Plays the tapped row; negative positions such as -1 are ignored.
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Play and pause buttons are looked up lazily and cached; trackTitleView and seekBar are
    // nulled in onStop so the next use looks them up again.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    // Mirrors the last text passed to setTrackTitleText, even when the view was missing; it is
    // saved across recreation and compared against the no_track string in several places.
    private String statusText;
    private SeekBar seekBar;

    // Replaced by applyToolbarTheme; themeColor tints the main controls and texts, tintColor the
    // shuffle and repeat indicators in their inactive state.
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    // Set in onCreateOptionsMenu only when refresh is offered; while it is null, showRefreshAction
    // and hideRefreshAction just record state.
    private MenuItem refreshMenuItem;
    private int swatchColor;

    // Resolves the two colors and applies them to every music control that exists. A swatch of -1
    // means the toolbar theme's text color is used when that theme attribute resolves; otherwise
    // themeColor keeps its previous value. tintColor is the theme's secondary text color derived
    // from themeColor, or themeColor itself when no toolbar theme is set. Play, pause, prev, next
    // and the time and title texts get themeColor; the shuffle and repeat indicators get
    // tintColor.
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = swatch;
            }
        } else {
            themeColor = swatch;
        }

        // tintColor starts as themeColor so it still has a value when the toolbar theme attribute
        // cannot be resolved below.
        tintColor = themeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }
    // Registered in onStart and unregistered and nulled in onStop, so a non-null value means it is
    // registered.
    private AudioServiceReceiver audioServiceReceiver;
    
    // Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored
    // unless the service is bound and playing this screen's playlist, so events about another
    // screen's list do not touch this UI.
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED".equals(action)) {

                // PlaybackState.valueOf throws for a missing or unknown name, so a STATE_CHANGED
                // broadcast must carry a valid state name.
                String actionState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(actionState)) {
                    // Preparing resets progress and elapsed time to zero and already shows the
                    // pause button, before the duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackUi sets the seek bar's maximum and total time from the
                    // now-prepared track and starts the once-a-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        stopBlinking();
                        break;
                    }
                    // A paused track makes the elapsed time blink until playback resumes or stops.
                    case Paused: {
                        updatePlaybackButtons(false);
                        startBlinking();
                        break;
                    }
                    // On stop the title is cleared unless it already shows the no_track message,
                    // so that message stays visible.
                    case Stopped: {
                        resetSeekBar();
                        updatePlaybackButtons(false);
                        stopBlinking();
                        if (  (statusText != null)
                           && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                // Force update of the playlist view
                RecyclerView.Adapter genericAdapter = playlistView.getAdapter();
                if (genericAdapter != null) {
                    genericAdapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED".equals(action)) {
                
                // The position extra defaults to 0 when absent and is shown both on the seek bar
                // and as formatted elapsed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                // Missing or empty text becomes the no_track message. Non-empty text that arrives
                // while the service is stopped and the title is not already no_track is blanked
                // instead, so a late update does not show a track name on a stopped player.
                String newText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT");
                if (  (newText != null)
                   && (newText.length() != 0) ) {
                    if (  (audioService != null)
                       && (audioService.getState() == AudioService.PlaybackState.Stopped)
                       && (statusText != null)
                       && (!statusText.equals(getString(R.string.no_track))) ) {
                        // The service is stopped and the status text does not show the no track state
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitleText(newText);
                
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do
                
            } else if ("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR".equals(action)) {

                // The error message replaces the title line; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

        }
    }

    // Its onReceive does nothing with the broadcast it is given.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Validates in order before delegating: external storage mounted, a playlist present, a valid
    // index with an item, not a live stream, and telephony available when a ringtone is requested.
    // Each failing check shows a long toast and stops. On success SetRingtoneService receives the
    // item, the playlist's folder and the RingtoneManager type.
    private void setTrackAsSound(int trackIndex, int type) {
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSDPresent) {
            if (playlist != null) {
                AudioItem audioUriTitleAndDescription = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioUriTitleAndDescription = playlist.getItem(trackIndex);
                }
                if (audioUriTitleAndDescription != null) {
                    if (audioUriTitleAndDescription.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // still allowed on devices without a phone.
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM",
                                                       audioUriTitleAndDescription);
                        ringtoneServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER",
                                                       playlist.folder);
                        ringtoneServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }
    
    // Maps a RingtoneManager type to its display name for the toasts; any other type throws
    // IllegalArgumentException, so callers must pass one of the three types.
    private String getSoundTypeName(final int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeNameId);
    }
    
    // Registered in onStart and unregistered and nulled in onStop, alongside the other receivers.
    private SetRingtoneReceiver setRingtoneReceiver;
    
    // Receives the ringtone service's success and error broadcasts, and neither action leads to
    // any work here.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }

        }
    }
    
    // Asks the playlist manager service to load the saved playlist file, passing the maximum age
    // in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
    // PlaylistManagerReceiver.
    private void loadPlaylist(final long maxAgeMsec) {
        Intent audioPlaylistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.action.LOAD", null,
                                                       Audio104415.this,
                                                       Audio104415_PlaylistManager.class);
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
                                            "Audio104415_playlist.json");
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            maxAgeMsec);
        startService(audioPlaylistManagerIntent);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Applies the playlist manager's results. Loaded and expanded lists replace the local
    // playlist, keep the user's saved repeat and shuffle modes, and are handed to the service; a
    // failed load falls back to expanding from resources.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same is computed against the old local list before it is replaced: true when the
                // service has no list or plays the list this screen held.
                boolean same = ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                    || (audioService.getPlaylist().isSameAs(playlist))));
                // The saved modes are read before the loaded list is adopted and then written onto
                // it, so modes stored in the file do not override the user's last choice.
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.PlaylistOrder originalShuffle = getShuffleMode();
                Playlist managerPlaylist =  Audio104415_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.order = originalShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after the load writes the reapplied repeat and shuffle modes
                    // back to the file.
                    savePlaylist();
                    // When the service was on the old list or had none, it is switched to the new
                    // instance with startIndex reset to 0.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // After the UI refresh a paused service on this list restarts the blinking
                    // that refreshPlaybackUi does not start itself.
                    if (  (audioService != null)
                       && isPlayingPlaylist()
                       && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        startBlinking();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is started here because expandPlaylist
                // already asks the manager to save after expanding.
                boolean same = ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                    || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.PlaylistOrder originalShuffle = getShuffleMode();
                Playlist managerPlaylist =  Audio104415_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.order = originalShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                hideRefreshAction();
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.STATUS");
                if (actionState != null) {
                    // PlaylistStatus.valueOf throws for an unknown name, so an ERROR broadcast
                    // must carry a valid status; only ERROR_EXPANDING changes the UI, by stopping
                    // the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(actionState);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }

        }
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has a list,
        // Playlist.syncState runs first; if servicePlaylist.matches(playlist) is false and the
        // service list is not isSameAs the new one, the method returns and the service keeps its
        // other list. Otherwise the current track is carried over: the service's own index is
        // reused when its item agrees with the service's current item, else the item is searched
        // in the new list by identity and then by uri. Example: index -1 and a current item whose
        // uri sits at position 5 of the new list gives current index 5. The service's playback
        // state is copied before the list is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // The RecyclerView and its LinearLayoutManager, created in onCreate; the layout manager is
    // also used to save and restore the scroll position.
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    // Creates the adapter on first use and otherwise swaps the list into the existing one, then
    // scrolls to the position saved under listIndex, defaulting to 0. With a bound service it then
    // handles autoplay: a pending track index plays when the service is stopped or paused on a
    // different list, and is consumed either way; otherwise autoPlayOnStart plays track 0 under
    // the same condition. Without a bound service nothing autoplays here, and onServiceConnected
    // takes over.
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio104415));
        } else {
            PlaylistAdapter listAdapter
                = (PlaylistAdapter) playlistView.getAdapter();
            if (listAdapter!=null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Came back to a list with possible changes
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs!=null) {
            int listIndex = prefs.getInt(Audio104415.KEY_LIST_INDEX, 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either autoplay branch, so the start-of-screen autoplay is attempted
            // at most once per refresh that has a service.
            autoPlayOnStart = false;
        }
    }

    // Cancelled and nulled in onStop so a sync does not continue after the screen stops.
    private CacheSyncTask cacheSyncTask;

    // Runs in the background to reconcile the cache service's entries for every track with the
    // files actually on disk and with what the service is playing, returning a Boolean that says
    // whether any entry changed. The activity field must be set before execute, since
    // doInBackground reads the playlist and services through it. onPostExecute redraws the list
    // only when something changed and the task was not cancelled.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio104415 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean playlistChanged = false;

            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)){
                boolean cachingEnabled = CachePreferences.isEnabled();
                boolean autocacheEnabled = CachePreferences.isWifiOnly();
                if (activity.audioService != null) {
                    // Figure out who we are playing right now
                    boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = (isOurPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // fix any errant states
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item so cancelling from onStop ends the
                    // scan early.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentlyPlayingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged as downloaded is unflagged when caching is off
                                // or its local file is missing. An unflagged entry whose status
                                // still says DOWNLOADED is either flagged again when the file
                                // exists, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCached(cacheItem.localPath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCached(cacheItem.localPath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheItemStatus cacheState = cacheItem.status;
                                // With automatic caching on, a QUEUED entry is sent to download if
                                // it is downloadable and not a live stream. Otherwise an entry
                                // still marked PLAYING or STREAMING that is not the track now
                                // playing on this list is set to STOPPED.
                                if ((autocacheEnabled)
                                        && (cacheState == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (audioItem.isDownloadable()
                                            && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheItemStatus.PLAYING)
                                        || (cacheState == CacheItem.CacheItemStatus.STREAMING))
                                        && ((!isOurPlaylist) || (!isCurrentTrack))) {
                                    activity.audioCacheService.updateStatus(uri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The track now playing on this list gets its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and no
                            // change in any other state.
                            if ((isOurPlaylist) && (isCurrentTrack)) {
                                boolean stateWasSet = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                } else {
                                    stateWasSet = false;
                                }
                                if (stateWasSet) {
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // fix any errant states
                    int itemCount = activity.playlist.size();
                    for (int position = 0; (position < itemCount) && (!isCancelled()); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCached(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCached(cacheItem.localPath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result is what onPostExecute casts back to decide whether to redraw.
            return new Boolean(playlistChanged);
        }
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object changed) {
            // The cast requires the Boolean returned by doInBackground; a cancelled task never
            // redraws.
            if ((!isCancelled()) && ((Boolean) changed) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }

    // True only with a bound cache service, a non-empty local path, and an existing file at the
    // location the cache service resolves for that path.
    private boolean isCached(String localPath) {
        return (audioCacheService != null)
                && (localPath != null)
                && (localPath.length() > 0)
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    // refreshNeeded decides whether the refresh menu item is kept; progressRunning records that
    // the spinner was requested before the menu item existed. Both are saved across recreation.
    private boolean refreshNeeded;
    private boolean progressRunning;

    // With the refresh item present its action view becomes a ProgressBar and nothing stays
    // pending; otherwise progressRunning is set so onCreateOptionsMenu calls this again once the
    // item exists.
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem !=null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        progressRunning = pending;
    }
    // Restores the normal refresh icon and clears the pending-spinner flag in every case,
    // including when no menu item exists.
    private void hideRefreshAction() {
        if (refreshMenuItem !=null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    // Intent extra holding the track index to start on a fresh launch; -1 or absent means no
    // specific track.
    private static final String ARG_AUTO_START_TRACK_AT_INDEX = "AutoPlayTrack";

    private LocalBroadcastManager manager;

    // The elapsed-time view is looked up on first use and cached; when the layout lacks it the
    // text is silently dropped.
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private TextView currentTimeView;
    // The total-time view is looked up lazily the same way as the elapsed-time view.
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    private TextView totalTimeView;

    // statusText is updated before the view lookup so saved state and the no_track comparisons
    // reflect the requested text even without a title view.
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Intent extra set when the screen is opened from the playback notification; it suppresses
    // autoplay of the first track.
    private static final String ARG_FROM_NOTIFICATION = "fromNotification";

    // Each run alternates the elapsed-time view between visible and invisible; with blinkVisible
    // starting false the first run hides it. The timing of runs is left to BlinkHelper.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    // Starts the pause blink; stopBlinking must be called to end it and make the time visible
    // again.
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops the blink and forces the elapsed time visible, but only once currentTimeView has been
    // looked up; before that it does nothing.
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Looks up the seek bar if needed, sets it to 0 and shows "0:00" as elapsed time.
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Refreshes both indicator icons from the saved modes, after a new list is adopted or the
    // service connects.
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // The pause button is shown only when playback is active and the service is on this screen's
    // list; otherwise the play button is shown. For example, a service playing another screen's
    // list leaves the play button visible here.
    private void updatePlaybackButtons(boolean isPlaying) {

        boolean isPlayingCurrentList = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posts itself again 1000 ms later only while the service is playing, so the chain
            // ends on its own after a pause or stop. A position of -1 shows "0:00" as elapsed
            // time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    // Re-reads the seek bar each call. When the service is bound and on this list, it enables the
    // bar, fills maximum, position, total time and title from a prepared track, starts the
    // progress updates, attaches the seek listener and sets the buttons. In every other case it
    // disables the bar and shows zero times, the no_track title and the play button. The fallback
    // path requires playlistView to be set.
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been set, is the no_track
                    // message, or the title view has not been looked up, so error text from a
                    // broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as total time.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    // Before preparation the bar stays at 0 and no progress updates are started.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this list is the one playing;
                        // programmatic progress updates pass fromUser false and are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlaybackButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlaybackButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter genericAdapter = playlistView.getAdapter();
            if (genericAdapter != null) {
                genericAdapter.notifyDataSetChanged();
            }
        }
    }

    // Marks the index as current, then looks the item up through the adapter; only with an item
    // and a bound service does it hand the list to the service and start the play action with the
    // index. trackTitleView is nulled so the next title update looks it up again. When the service
    // is not yet bound it binds with the same intent and returns, leaving the UI refresh to
    // onServiceConnected.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selected = (listAdapter != null) ? listAdapter.getItem(index) : null;
        if ((selected != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // setPlayWhenReady(false) is set before the play intent is sent.
            audioService.setPlayWhenReady(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequestedFlag = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Shared by all instances; isParentReachable asks it whether this activity is themed
    // "material".
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    // Class names of parent activities, read from the activity_000_classes array.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio104415_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    // Current display rotation recorded in onCreate; -1 until then.
    private int displayRotation = -1;
    
    // Reloads the content ad when the base class calls for a delayed load, matching the load done
    // in onCreate.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    private static boolean defaultFlag = true;
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Dispatches the music control buttons by id. Play and pause act only with a bound service;
    // prev and next use the service when it plays this list and otherwise move the local current
    // index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
    // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change announced with a toast.
    @Override
    public void onClick(final View clicked) {
        if (clicked == null) { return; }
        int buttonId = clicked.getId();
        if (buttonId == R.id.play) {
            // only start playback if service was started
            if (audioService != null) {
                // The service is given this list before the play intent so playback starts on this
                // screen's tracks even if it held another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                // With no playlist, track 0 is requested.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (buttonId == R.id.pause) {
            // only pause/resume playback if service was started
            if (audioService != null) {
                // The pause action is sent whatever the current state, and the service decides how
                // to react to it.
                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            // only stop playback if service was started
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass()));
            } else {
                // Not playing this list, so prev and next only move the highlighted track; the
                // next play press starts from there.
                if (playlist != null) {
                    // We are not playing this list
                    playlist.previous();
                    // Force update of the playlist view
                    RecyclerView.Adapter genericAdapter = playlistView.getAdapter();
                    if (genericAdapter != null) {
                        genericAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // We are not playing this list
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Force update of the playlist view
                    RecyclerView.Adapter genericAdapter = playlistView.getAdapter();
                    if (genericAdapter != null) {
                        genericAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                         getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                                         getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode current = getRepeatMode();
            switch (current) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    // -1 means no requested track; autoPlayOnStart is set in onCreate and cleared once autoplay
    // has been attempted.
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnStart;

    // Builds the per-track context menu, using the group id for the action and the item id for the
    // track position so onContextItemSelected can decode both. Group 6 is track info and is added
    // only when the item exists; groups 1 to 4 are ringtone, notification, alarm and share, each
    // gated by its enabled flag, and the ringtone also by telephony.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (playlist == null) { return; }
        if (!playlist.isValidIndex(position)) { return; }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // With these values only the share entry and track info appear in the context menu, and the
    // share action is shown in the toolbar.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    
    // Treats a device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without the service, assume the device has telephony
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // The item id carries the track position and the group id the action; -1 goes straight to the
    // superclass. Groups that break out of the switch still return true at the end, so they report
    // the selection as handled.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;

        int itemId = item.getItemId();
        if (itemId==-1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The lookup itself starts in onPrepareDialog, which reads trackInfoItem when the
            // progress dialog is shown.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The track info is requested in onPrepareDialog
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Writing system settings is checked first through the settings screen, and
                    // the storage permission second inside setSoundWithPermission; true is
                    // returned even though the work may finish later.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsWithDialog(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsWithDialog(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsWithDialog(PERMISSION_REQUEST_ALARM, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // share
                if (shareEnabled) {
                    // The share text comes from formatTrackTitle; if it is empty, the app name is
                    // shared instead. Only a successful send returns here, while failures show a
                    // toast and fall through.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = formatTrackTitle(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: { // download and start playing
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && (!downloadItem.type.isLiveStream())) {
                        // Each PendingIntent gets a new request code from IdGenerator.next,
                        // because PendingIntents that differ only in extras are matched as the
                        // same one and would be reused.
                        int requestCode = IdGenerator.next();
                        Playlist callbackPlaylist = playlist;
                        String trackTitle = downloadItem.title;
                        Intent requestIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY",
                                                          null, this,
                                                          AudioService.class);
                        requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX",
                                               itemId);
                        requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
                        if (callbackPlaylist != null) {
                            requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID",
                                                   callbackPlaylist.id);
                        }
                        requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_MANAGER_PREFIX",
                                               Audio104415_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TITLE",
                                                   trackTitle);
                        }

                        // A second PendingIntent carries a reload request for the playlist file,
                        // so whoever receives the play request can reload the list from the
                        // manager.
                        Intent loadCallbackIntent = Audio104415_PlaylistManager.createLoadIntent(this,
                                                                                                "Audio104415_playlist.json");
                        requestIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT",
                                               PendingIntent.getService(this, IdGenerator.next(),
                                                                        loadCallbackIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                                                         requestIntent, 0);
                        if (pending == null) {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly with the
                        // pending play intent; otherwise a DOWNLOAD intent with autoplay and the
                        // same pending intent starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri,
                                    false, true, pending);
                        } else {
                            Intent autoCacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                            autoCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", downloadItem.uri);
                            autoCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", true);
                            autoCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT",
                                                     pending);
                            startService(autoCacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Downloads for keeping in the cache without playing; the bound service is used when
            // available, else a DOWNLOAD intent with AUTOPLAY false starts it.
            case 12: { // download, keep in cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: { // do not keep in cache
                // Cancelling needs the bound cache service; without it the selection is still
                // reported as handled.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            // Both groups play the selected track through playTrack.
            case 15: { // play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                // Pause and stop act only when the service plays this list and the selected row is
                // its current track; otherwise nothing is sent.
                if (  (audioService != null)
                   && (playlist != null)
                   && (  playlist.isSameAs(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemId) ) ) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }
            case 17: { // stop
                if (  (audioService != null)
                   && (playlist != null)
                   && (  playlist.isSameAs(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemId) ) ) {
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            }
            case 18: { // rewind to the start
                // The current track of this list is rewound in the service and its stored progress
                // reset; any other track only has its stored cache progress set to 0, which needs
                // the cache service. The rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (  playlist.isSameAs(audioService.getPlaylist())
                       && playlist.isCurrentIndex(itemId) ) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Force an update of the playlist view
                        RecyclerView.Adapter genericAdapter = playlistView.getAdapter();
                        if (genericAdapter != null) {
                            genericAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // purge cache entry
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent to the cache service when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    
    // A shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys that setRepeatMode
    // and setShuffleMode write.
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps051.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // The stored REPEAT_MODE wins, defaulting to OFF when absent; valueOf throws for a stored name
    // that is not a RepeatMode constant. The playlist, service and OFF fallbacks below are reached
    // only when the preferences object is null.
    private Playlist.RepeatMode getRepeatMode() {
        
        Playlist.RepeatMode returnMode = null;
        
        SharedPreferences audioActivityPreferences = getAudioPreferences();
        
        if (audioActivityPreferences != null) {
            
            String repeatModeText = audioActivityPreferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            returnMode = Playlist.RepeatMode.valueOf(repeatModeText);
            
        }
        
        if (returnMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                // nothing was set in sharedPreferences file, so use the playing strategy
                return audioService.getRepeatMode();
            }
            returnMode = Playlist.RepeatMode.OFF;
        }
        
        return returnMode;
    }
    
    // The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL; valueOf throws for an unknown
    // stored name, and the fallbacks apply only without a preferences object.
    private Playlist.PlaylistOrder getShuffleMode() {

        Playlist.PlaylistOrder returnMode = null;

        SharedPreferences audioActivityPreferences = getAudioPreferences();
        
        if (audioActivityPreferences != null) {
            
            String shuffleModeText = audioActivityPreferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistOrder.SEQUENTIAL.name()
            );
            returnMode = Playlist.PlaylistOrder.valueOf(shuffleModeText);
        
        }
        
        if (returnMode == null) {
            if (playlist != null) {
                // nothing was set in sharedPreferences file, so use the list's set playing strategy
                return playlist.order;
            }
            if (audioService != null) {
                // nothing was set in sharedPreferences file, so use the playing strategy
                return audioService.getShuffleMode();
            }
            returnMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        
        return returnMode;
    }
    
    // Key in this activity's private preferences for the first fully visible row, written in
    // savePlaybackState and read in refreshPlaylistView.
    private static final String KEY_LIST_INDEX      = "listIndex";

    // Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
    // playlist's playback state name and current index. commit writes synchronously, so the values
    // exist before the screen pauses or the list is refreshed.
    private void savePlaybackState() {

        if (layoutManager != null) {

            // Save the current playlist index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Audio104415.KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing this activity's playlist.
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    // Before Android 6.0 (API 23) writing system settings needs no separate grant, so it reports
    // true.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Remembers the request, then asks for confirmation; a positive answer opens the system screen
    // for this package's write-settings access, and onActivityResult continues. Any other answer
    // or a cancel drops the pending request.
    private void requestWriteSettingsWithDialog(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps051"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                // The pending sound is set in onActivityResult
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Once writing settings is allowed the pending request is replayed, which may still ask for
    // the storage permission; a refusal drops it. Both pending values must be set for the replay.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_CODE) {
            if(canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // The request code is the sound type sent by setSoundWithPermission; an empty grant array
    // means the request was cancelled. The pending values are cleared after every result,
    // including codes passed on to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE : {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION : {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM : {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Milliseconds between progress updates while playing.
    private static final int PROGRESS_UPDATE_INTERVAL    = 1000;

    // Connects this screen to the audio service through the binder's serviceRef and reconciles the
    // lists. A non-empty service list that isSameAs the local one is adopted, so screen and
    // service share one instance; an empty or missing service list receives the local one.
    // Autoplay then runs here unconditionally: the requested index if any, else track 0 when
    // autoPlayOnStart is set.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the lists are reconciled, using the lists as they are at
            // connection time.
            refreshPlaybackUi();
            if (  (audioService != null)
               && (isPlayingPlaylist())
               && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null)
                        && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter!=null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connects to the cache service; on connection it calls switchCache with "audio_cache.dat" and
    // then mergeAndDelete with "Audio104415_cache.dat", in that order.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio104415_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the connection also clears activeCache.
            activeCache = null;
        }
    };

    // Created while the activity is constructed on the main thread, so runnables posted to it run
    // on that thread, which lets background callbacks update dialogs.
    private final Handler handler = new Handler();
    
    // Both buttons share one listener, which must branch on the button code; the cancel listener
    // handles back and outside taps.
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    // Runs each time a managed dialog is shown. For the progress dialog it starts the lookup for
    // trackInfoItem: a live stream asks for metadata unless its uri equals lastBadHtml, an asset
    // reads its tags from the asset file, and any other file uses a channel info task. For the
    // info dialog it fills the fields and hides the empty sections.
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem requestedItem = trackInfoItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(requestedItem.uri)) {
                            // This is a stream -- ask it for its metadata
                            this.trackInfoItem = requestedItem;
                            Audio104415TrackLoadCallback loadCallback = new Audio104415TrackLoadCallback(this, requestedItem);
                            MetadataLoadTask metadataTask = new MetadataLoadTask(loadCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{requestedItem.uri});
                        } else {
                            // A stream matching lastBadHtml shows its info at once with empty
                            // stream metadata, without a network request.
                            showTrackInfo(requestedItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // This is a file -- read its tags from an asset or a URL
                        this.trackInfoItem = requestedItem;
                        Audio104415TrackLookupCallback lookupCallback = new Audio104415TrackLookupCallback(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetInfoTask metaTask = new AssetInfoTask(lookupCallback);
                            trackInfoTask = metaTask;
                            try {
                                String filepath = requestedItem.uri;
                                // The playlist must be set here; a non-empty folder is prefixed,
                                // e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                                String audioPlaylistFolder = playlist.folder;
                                if ((audioPlaylistFolder != null)
                                        && (!("".equals(audioPlaylistFolder)))) {
                                    filepath = audioPlaylistFolder + "/" + filepath;
                                }
                                metaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                            } catch (IOException e) {
                                // A missing or unopenable asset clears the lookup state and posts
                                // the fallback runnable, so the dialog change happens after this
                                // preparation returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio104415TrackInfoFallback(
                                            Audio104415.this,
                                            requestedItem));
                                }
                            }
                        } else {
                            ChannelInfoTask channelTask = new ChannelInfoTask(lookupCallback);
                            trackInfoTask = channelTask;
                            channelTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Without a requested item an error toast runnable is posted instead of
                    // starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio104415TrackInfoErrorToast(this));
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Fields are filled only while showingTrackInfo is true and the view was inflated;
                // an empty title shows the track_has_no_title text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText((  (trackInfoTitle != null)
                                              && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                                                                   : getString(R.string.track_has_no_title));
                        }
                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (  (trackInfoArtist != null)
                           && (trackInfoArtist.length() > 0) ) {
                            if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                            if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                            if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        
                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (  (trackInfoAlbum != null)
                           && (trackInfoAlbum.length() > 0) ) {
                            if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                            if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                            if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        
                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (  (trackInfoYear != null)
                           && (trackInfoYear.length() > 0) ) {
                            if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                            if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                            if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        
                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (  (trackInfoShoutcast != null)
                           && (trackInfoShoutcast.length() > 0) ) {
                            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                            if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                            if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        
                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (  (trackInfoDescription != null)
                           && (trackInfoDescription.length() > 0) ) {
                            if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                            if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the scroll position once the layout is done
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                            if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    // False for a null uri or one equal to lastBadHtml; true for any other uri.
    private boolean isDifferentFromLastBad(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }
    
    // Managed dialogs are created once per id and reused until removeDialog. Closing the info
    // dialog by OK or cancel clears showingTrackInfo so it is not shown again after recreation.
    // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
    // showing creates it again.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dlg, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(final DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle Callbacks
    ////////////////////////////////////////////////////////////////////////
    
    private AudioService audioService;
    // Set from the cache connection's binder; null while that service is not bound.
    private AudioCacheService audioCacheService;

    // serviceBound becomes true only in onServiceConnected; bindRequestedFlag is set as soon as
    // bindService is called, so onStart does not bind twice and onStop unbinds even while the
    // connection is pending.
    private boolean serviceBound = false;
    private boolean bindRequestedFlag = false;

    private boolean cacheBound;

    // True while the info dialog should be shown; saved and restored across recreation.
    boolean showingTrackInfo;

    // Whether the playlist is built through the manager; it decides the refresh action, saving in
    // onStop and the reload in onRestart.
    private boolean playlistExpandable;

    // Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    private boolean retainingInstance;

    // Cancels a running info lookup and stops the blinker so no callback touches this instance
    // after it is destroyed.
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    // Binds to the audio service once with the START action and registers the three receivers
    // through the local broadcast manager. The null checks keep each receiver from being
    // registered twice, and onStop nulls them so the next start registers them again. The final
    // refresh shows the no-track state until the service connects.
    @Override
    protected void onStart() {
        
        super.onStart();

        playerMode = PodcastPreferences.getStreamType(this);

        // Bind to the service if necessary via the listeners
        if ( (!serviceBound)
          && (!bindRequestedFlag) ) {
            bindRequestedFlag = true;
            Intent audioStartServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.audio.action.START", null, this, AudioService.class);
            audioStartServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE", 0);
            bindService(audioStartServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the callbacks for audio playback state changes
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) manager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Register the callbacks for setting ringtone callbacks
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverServiceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverServiceFilter.addAction("com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR");
            setRingtoneReceiverServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) manager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverServiceFilter);
        }

        // Register to receive playlist loading notifications
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) manager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
        }

        refreshPlaybackUi();

    }
    
    // Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
    // when bound or binding was requested, and unregisters every receiver. Cached title and seek
    // bar views are dropped so they are looked up again after the next start, and the spinner is
    // hidden.
    @Override
    protected void onStop() {
        
        super.onStop();

        if ( (playlistExpandable)
           && (!Audio104415_PlaylistManager.isBusy(this))) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || bindRequestedFlag) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequestedFlag = false;
        }
        if (audioServiceReceiver != null) {
            manager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            manager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            manager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    // The playlist is handed to the manager through setCurrentPlaylist before the service starts;
    // the intent carries only the file name.
    private void savePlaylist() {
        Intent audioPlaylistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.action.SAVE",
                                                       null, Audio104415.this,
                                                       Audio104415_PlaylistManager.class);
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
                                            "Audio104415_playlist.json");
        // The playlist is handed over through the manager's static setter before startService,
        // since the intent carries only the file name.
        Audio104415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioPlaylistManagerIntent);
    }

    // Checks the submenu entries that match the current shuffle mode and repeat mode; any repeat
    // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMenuItem = shuffleMenu.findItem(
                        (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatMenuItem = repeatMenu.findItem(repeatId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    // Inflates the options menu, shows share as an action or removes it, and keeps refresh only
    // when refreshNeeded; a spinner requested earlier is shown now that the refresh item exists.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Stores a playlist built with the folder, saved modes and this class's name as id in the
    // manager, then sends the resource array ids and file name so the manager expands and saves
    // the list. The spinner shows until EXPANDED or an ERROR_EXPANDING status arrives.
    private void expandPlaylist() {
        // Start playlist manager to expand the playlist
        Intent audioPlaylistManagerIntent = new Intent("com.E.L.I.lab.dev3939.andapps051.Audio104415.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio104415_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio104415/playlist_549618_57219_104415";
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio104415_PlaylistManager.setCurrentPlaylist(expander.build());

        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio104415_track_files);
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio104415_track_titles);
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio104415_track_descriptions);
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio104415_track_types);

        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.FILENAME",
                "Audio104415_playlist.json");
        audioPlaylistManagerIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(audioPlaylistManagerIntent);
        showRefreshAction();
    }
    
    // Handles the options menu. Repeat entries act only with a playlist, while shuffle entries
    // apply their mode and leave consumed false, so the superclass still receives them. Unconsumed
    // items return the superclass's answer.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        boolean consumed = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }            
            case R.id.repeat_mode_off: {
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                String shareText = "";
                // A prepared service's now-playing text is preferred, with the uri appended after
                // a space for streamed items; otherwise the local current item is formatted.
                // Example: title "Song" on a stream gives listening_to with "Song", then a space
                // and the uri. With no usable text the app name is shared.
                if ( (audioService != null)
                        && (audioService.isPrepared()) )  {
                    String curTitle = audioService.getNowPlayingText();
                    if ( (curTitle != null)
                      && (curTitle.length() > 0)
                      && (!curTitle.equals(getString(R.string.no_track))) ) {
                        shareText = getString(R.string.listening_to, curTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem!=null)
                      && (audioItem.isStreamed()) ) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if ( (playlist!=null)
                         && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatTrackTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                // stop playback if we're playing
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            default: {
                break;
            }
        }
        
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Only expandable playlists react: an EXPANDED status reruns the expansion and a SAVED status
    // reloads with a one-day maximum age (86,400,000 ms); any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio104415_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    // With metadata that is not the ShoutcastInfo.empty() instance, the title gets two line breaks
    // and the current song when one is reported, and the stream text lists online or offline
    // status, current and unique listeners, peak, maximum and bitrate on separate lines. A
    // non-zero serverStatus selects the online text. Without metadata only the item's title is
    // used and the stream text is empty; artist, album and year are always cleared, and the
    // description comes from the item.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;
        if ((metadata != null)
                && (metadata != ShoutcastInfo.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + nl + nl + metadata.getSongTitle()
                    : item.title;
            shoutcastInfo =
                    getString((metadata.serverStatus != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))
                    + nl +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))
                    + nl +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))
                    + nl +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Clears the lookup state at once and posts the dialog work to the handler, so it can be
    // called from a lookup callback; the posted runnable removes the progress dialog, fills the
    // fields, resets the scroll and shows the info dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint; SHUFFLE only
    // recolors the current icon with themeColor.
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    // Applies the order to the local list, reshuffling it for SHUFFLE, and to the service's list,
    // then updates the icon and stores the choice. A toast appears only for a non-empty message,
    // so menu selections, which pass null, change the mode silently.
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (servicePlaylist!=null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder reports an order different
                // from the local list. With no local list it is always reshuffled.
                boolean changed = (playlist != null)
                        ? (!servicePlaylist.hasSameOrder(playlist)) : true;
                if (changed) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // Save the user's choice
        SharedPreferences audioActivityPreferences = getAudioPreferences();
        if (audioActivityPreferences != null) {
            SharedPreferences.Editor audioActivityPreferencesEditor = audioActivityPreferences.edit();
            if (audioActivityPreferencesEditor != null) {
                audioActivityPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                audioActivityPreferencesEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    // Active modes use themeColor, ONE_TRACK with the repeat-one icon; OFF and unknown modes use
    // tintColor with the plain repeat icon.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    // Applies the mode to the service first, then to the local list, then updates the icon and
    // stores the choice; a null or empty message shows no toast.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        Playlist.RepeatMode newRepeatMode = repeatMode;
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);
        // Save the user's choice
        SharedPreferences audioActivityPreferences = getAudioPreferences();
        if (audioActivityPreferences != null) {
            SharedPreferences.Editor audioActivityPreferencesEditor = audioActivityPreferences.edit();
            if (audioActivityPreferencesEditor != null) {
                audioActivityPreferencesEditor.putString("REPEAT_MODE", newRepeatMode.name());
                audioActivityPreferencesEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Short duration for the shuffle and repeat confirmation toasts.
    private static final int TOAST_DURATION = Toast.LENGTH_SHORT;
    // Creates the toast once and then only changes its text, so a new message replaces the one on
    // screen; null or empty messages show nothing.
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", TOAST_DURATION);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Saves the scroll position and playback state on every pause, so refreshPlaylistView can
    // restore them.
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Writes the keys that onCreate restores. The dialog's scroll offset is read from the live
    // view only while the info dialog is showing; otherwise the key is absent and onCreate
    // restores 0.
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // Marks that the instance is being retained across a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // A swatch other than -1 colors the music controls' background; the text color is passed to
    // applyToolbarTheme, where -1 means the theme's own text color is used.
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Uses the audio_main layout for this screen.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
