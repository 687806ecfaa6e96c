/*
 * Drives a real AudioService under Robolectric by calling onStartCommand directly and moving the
 * main looper's clock forward, then checks the local broadcasts it sends, in order. setUp gives
 * every URI a short shadow media length so that preparing and finishing a track both happen on
 * simulated time. It also records each broadcast as one short string. take() hands back that list
 * and clears it, so each assertion sees only what happened since the previous one. The cases cover
 * the repeat modes, a track that fails to prepare, and a play request for a playlist the service
 * does not hold yet.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action and extra name below is built by appending to this prefix, so it must match the
     * names the service uses exactly, or nothing is received.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps051.";
    private static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Each track lasts 1000 ms and prepares after 10 ms. The 100 ms idle in send()
            // therefore covers preparing, and a 1000 ms idle reaches the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern removes everything up to the last dot, so
                // "...broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
                String action = intent.getAction().replaceAll(".*\\.", "");
                // A track change is stored with its index, as in "TRACK_CHANGED 2" (a missing
                // index shows as -1). An error is stored as its message alone, and a state change
                // as its state name.
                broadcasts.add("TRACK_CHANGED".equals(action) ? action + " " + intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1)
                        : "ERROR".equals(action) ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")
                        : intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }, filter);
        // Only onCreate runs, so the service is never started as a whole; each test feeds it
        // intents through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Builds three remote tracks titled A, B and C; the id lets a test tell two playlists apart.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, null).expand(URIS, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"remote", "remote", "remote"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // A negative index leaves the extra out, which is how NEXT and PREVIOUS are sent.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // 100 ms of simulated time is more than the 10 ms prepare delay, so a PLAY has sent both
        // its Preparing and Playing broadcasts before send returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        Playlist playlist = playlist("Screen");
        service.setPlaylist(playlist);
        send("PLAY", 2);
        assertEquals(Arrays.asList("TRACK_CHANGED 2", "Preparing", "Playing"), take());
        // Before any repeat mode is set, NEXT on the last track (index 2 of 3) changes nothing and
        // broadcasts nothing.
        send("NEXT", -1);
        assertEquals(Arrays.asList(), take());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: NEXT from index 2 goes to 0, then PREVIOUS from 0 goes back
        // to 2. Each move is a full change, prepare and play.
        send("NEXT", -1);
        send("PREVIOUS", -1);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "Preparing", "Playing", "TRACK_CHANGED 2", "Preparing", "Playing"), take());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // After 1000 ms the 1000 ms track ends; ONE_TRACK restarts the same index 2, so the change
        // is broadcast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("TRACK_CHANGED 2", "Preparing", "Playing"), take());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback, and the index stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Stopped"), take());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCantBePlayedStopsWithAnError() {
        // Preparing track B now throws, so the play ends in Stopped, followed by an error message
        // that names the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
        service.setPlaylist(playlist("Screen"));
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "Stopped", "Unable to play B"), take());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() {
        service.setPlaylist(playlist("Other"));
        // This PendingIntent points back at the test class; Robolectric only records it as a
        // started service, which lets the test see that the service fired it.
        Intent load = new Intent("load", null, app, AudioServiceTest.class);
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Screen");
        play.putExtra(PREFIX + "extra.TITLE", "B");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // The service holds playlist "Other", so a play for "Screen" fires the load intent first
        // and shows the title taken from the intent while it waits.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals("B", service.getNowPlayingText());

        // Handing over the requested playlist through the static callback resumes the pending play
        // at index 1 and replaces the service's playlist.
        AudioService.onPlaylistLoaded(playlist("Screen"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "Preparing", "Playing"), take());
        assertEquals("Screen", service.getPlaylist().id);
    }
}
