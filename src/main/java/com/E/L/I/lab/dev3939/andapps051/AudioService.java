/*
 * Drives a single MediaPlayer through Stopped, Preparing, then Playing or Paused, and builds a new
 * player for every track. Commands arrive as intents through onStartCommand. Bound screens use the
 * binder to read state and hand over the playlist. Playlist loads that finish on a manager's
 * worker thread are posted to the main-thread handler, so the switch to a waited-for playlist runs
 * on the same thread as the intents.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with one MediaPlayer, driven by the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents. Every change goes out as a local broadcast (state, position, track,
 * now-playing text, error). While a track plays the service runs in the foreground with a
 * notification that opens the screen of the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused is also the state right after
     * preparing when playWhenReady is false, so a track can be loaded without being started.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The five actions onStartCommand recognises; any other or missing action is ignored.
     */
    private static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps051.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps051.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps051.audio.action.STOP";
    private static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps051.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps051.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps051.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps051.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.E.L.I.lab.dev3939.andapps051.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.E.L.I.lab.dev3939.andapps051.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.E.L.I.lab.dev3939.andapps051.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.E.L.I.lab.dev3939.andapps051.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.E.L.I.lab.dev3939.andapps051.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE";
    /**
     * These go out through LocalBroadcastManager, so only receivers inside this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.E.L.I.lab.dev3939.andapps051.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.E.L.I.lab.dev3939.andapps051.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.E.L.I.lab.dev3939.andapps051.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.E.L.I.lab.dev3939.andapps051.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps051.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * The same id is used for startForeground and notify, so the paused notification replaces the
     * playing one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for onPlaylistLoaded; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms the preparing track starts at once it is ready. seekTo stores it while a
     * track prepares; the screens reset it to 0 when they hand over a playlist.
     */
    public int startIndex;

    /**
     * Runs on the main looper; onPlaylistLoaded posts here so the playlist switch and playTrack
     * happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null before the first track and after release; a new instance is made for every track.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Copied from each PLAY intent (0 without the extra) and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Set while playback starts as soon as the track (or the awaited playlist) is ready: PLAY sets
     * it, PAUSE and STOP clear it, and the screens clear it on every hand-over.
     */
    private boolean playWhenReady;
    /**
     * Id of the playlist a PLAY intent waits for (its load intent was sent), and the track to play
     * then; null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set. It is -1 when the PLAY had no TRACK_INDEX,
     * and it is handed to playTrack unchanged.
     */
    private int pendingTrackIndex;

    /**
     * A manager read this playlist from its file. If a PLAY waits for it, the service takes it and
     * plays the waiting track. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the null check and the posted task see the same service.
        final AudioService service = instance;
        if ((service != null) && (loaded != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id check drops loads of other playlists and any load arriving after the
                    // wait ended, for example after setPlaylist handed the same id over.
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        // If PAUSE or STOP came while waiting, the playlist is taken but nothing
                        // starts.
                        if (service.playWhenReady) {
                            service.playTrack(service.pendingTrackIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * A manager expanded this playlist. Nothing to do here: a screen that plays it hands the
     * expanded one over through setPlaylist, and a PLAY waiting for its load still plays once it
     * is loaded.
     */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded, playing or paused.
     */
    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * True when the loaded track plays from its URL rather than from an asset.
     */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isStreamed();
    }

    /**
     * The position in ms, or -1 with no loaded track.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in ms, or -1 with no loaded track.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * A loaded track seeks at once (POSITION_CHANGED follows); a preparing one starts there.
     */
    public void seekTo(int position) {
        // In Stopped the seek is dropped.
        if (isPrepared()) {
            player.seekTo(position);
        } else if (state == PlaybackState.Preparing) {
            // Example: seekTo(30000) while Preparing makes onPrepared seek to 30 s before
            // starting.
            startIndex = position;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays this playlist from now on. A PLAY waiting for a playlist of the same id
     * stops waiting: the screen has handed it over.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if ((playlist != null) && (pendingPlaylistId != null) && pendingPlaylistId.equals(playlist.id)) {
            pendingPlaylistId = null;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * The item of the last loaded track, null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        // Without a playlist these report the defaults SEQUENTIAL and OFF.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        // Notification channels exist only from API 26. Creating a channel that already exists
        // updates its name and keeps its settings, so repeating this on each onCreate changes
        // nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Clearing playWhenReady also makes a track that is still preparing come up Paused in
            // onPrepared.
            playWhenReady = false;
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance or previous returns false, nothing changes and the current track keeps
            // its state.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                // NEXT and PREVIOUS always start the new track, even when the old one was paused.
                playWhenReady = true;
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                playWhenReady = true;
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a service the system kills is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared so that a later onPlaylistLoaded finds no service to post to.
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex is reset whether or not it was used, so the next track starts from its
        // beginning.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // The prepared track waits Paused; a later PLAY for the same item resumes it through
            // the isSameItem check in play.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist moves on by its repeat mode (same track, next, or wrapped); at the end of the
     * list without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent both for seeks requested through seekTo and for the start seek made in onPrepared.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plays the track at TRACK_INDEX, or the playlist's current one without it; the paused track
     * just resumes. A PLAY for another playlist (PLAYLIST_ID, sent when a download finished) sends
     * the playlist's load intent and plays once onPlaylistLoaded brings that playlist.
     */
    private void play(Intent intent) {
        // -1 means the intent had no TRACK_INDEX.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        playWhenReady = true;
        // Example: while playlist "A" is held, a PLAY with PLAYLIST_ID "B" waits for B to load. A
        // PLAY with "A", or with no id, plays at once.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // The TITLE extra fills the now-playing text while the load runs.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent was cancelled, nothing waits any more, though playWhenReady
                // stays true.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resume only when the paused item is the requested one; any other index rebuilds the
        // player from the start.
        if ((state == PlaybackState.Paused) && (currentItem != null) && currentItem.isSameItem(playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it. A track that can't
     * be opened ends in an ERROR broadcast.
     */
    private void playTrack(int index) {
        // An invalid index leaves the current player and state untouched.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer is held
        // at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Example: a title "Intro" shows "Intro"; a null or empty title shows the uri instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is folder + "/" + uri, or the URI alone with no folder.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state turns Preparing before prepareAsync, so a seekTo arriving during
            // preparation is stored in startIndex.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // IOException covers an asset that can't be opened or a source that can't be set;
            // IllegalArgumentException covers a URI setDataSource rejects.
            fail();
        }
    }

    private void stop() {
        playWhenReady = false;
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only when no client is still bound.
        stopSelf();
    }

    /**
     * The current track can't be played: playback stops and ERROR tells why.
     */
    private void fail() {
        // stop runs first, so the state is Stopped when ERROR goes out; nowPlayingText still names
        // the failed track.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        // A null text becomes an empty string, so the broadcast extra and getNowPlayingText never
        // carry null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the new state and keeps the notification in step: foreground while a track
     * prepares or plays, a plain notification while paused, none once stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Stopped) {
            // true removes the notification along with the foreground status.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // false keeps the notification visible as the service leaves the foreground; notify
            // then rebuilds it with the current text.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Preparing and Playing both call startForeground, and each call replaces the
            // notification with the current text.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText);
        // The playlist's id is its screen's class name; the screen opened from here keeps playback.
        if ((playlist != null) && (playlist.id != null)) {
            // setClassName with a Context looks the class up in this app's own package; the extra
            // marks the screen as opened from the notification.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
            // extras are replaced each time; FLAG_IMMUTABLE stops the sender from being altered by
            // whoever fires it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
