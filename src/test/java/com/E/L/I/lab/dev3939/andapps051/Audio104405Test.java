package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio104405Test {
    private static final String FOLDER = "Audio104405/playlist_549618_57219_104405/";
    private static final String PODCAST = "#EXTM3U\n#EXTINF:120,Episode One\nep1.mp3\n";
    private static final String STREAM = "http://radio.example.com:8000/live";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio104405 screen;

    @Before
    public void setUp() {
        s.serve("/podcast.m3u", PODCAST);
        screen = s.open(Audio104405.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndTheAdStandIn() {
        assertEquals(Arrays.asList("Intro", "Chime", "Episode One", "Live radio"), s.rowTitles());
        assertEquals("A short welcome tone", ((TextView) s.row(0).findViewById(R.id.description)).getText().toString());
        LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, ad.getChildCount());
        assertEquals(screen.getString(R.string.ad_stand_in), ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertTrue(s.audio().isPlaying());
        assertEquals("Chime", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("0:05", s.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
        assertEquals("0:30", TimeFormatter.format(s.audio().getPosition()));
        assertEquals("0:30", s.text(R.id.time_current));

        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());

        s.click(R.id.next);
        assertEquals("Episode One", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals("Intro", s.text(R.id.track_title));
        assertEquals(0, s.audio().getPlaylist().getCurrentIndex());

        assertTrue(s.menu(R.id.stop));
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesReachTheService() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());

        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", s.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", s.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        assertTrue(s.menu(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainAndARestartReloadsTheSavedOne() {
        s.serve("/podcast.m3u", PODCAST + "#EXTINF:60,Episode Two\nep2.mp3\n");
        assertTrue(s.menu(R.id.refresh));
        assertEquals(Arrays.asList("Intro", "Chime", "Episode One", "Episode Two", "Live radio"), s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());

        s.serve("/podcast.m3u", PODCAST);
        s.controller().pause().stop();
        s.settle();
        s.controller().restart().start().resume();
        s.settle();
        assertEquals(5, s.rowTitles().size());
    }

    @Test
    public void aFailedRefreshEndsItsProgressAndKeepsTheTracks() {
        s.serve("/podcast.m3u", null);
        assertTrue(screen.onOptionsItemSelected(s.menuItem(R.id.refresh)));
        assertNotNull(s.menuItem(R.id.refresh).getActionView());
        s.settle();
        assertNull(s.menuItem(R.id.refresh).getActionView());
        assertEquals(4, s.rowTitles().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        s.assetMetadata(FOLDER + "intro.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        s.assetMetadata(FOLDER + "intro.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(s.contextItem(0, 6));
        assertEquals("Intro", s.dialogText(R.id.title_text));
        assertEquals("The Band", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A short welcome tone", s.dialogText(R.id.description_text));
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(3, 6));
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Artist - Song", s.dialogText(R.id.title_text));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Status: online" + separator + "Listeners: 3 (2 unique)"));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfoAndIsNotAskedAgain() {
        assertTrue(s.contextItem(3, 6));
        assertEquals("Live radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Song</body></html>");
        assertTrue(s.contextItem(3, 6));
        assertEquals("Live radio", s.dialogText(R.id.title_text));
    }

    @Test
    public void sharesATrack() {
        assertTrue(s.contextItem(3, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        s.clickRow(1);
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        List<ByteArrayOutputStream> files = s.allowSounds();
        assertFalse(s.contextItem(1, 1));
        ReflectionHelpers.setField(screen, "ringtoneAllowed", true);
        ReflectionHelpers.setField(screen, "notificationAllowed", true);
        ReflectionHelpers.setField(screen, "alarmAllowed", true);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(s.contextItem(1, group));
            assertEquals(Uri.parse("content://media/external/audio/media/" + group),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            assertEquals(8044, files.get(group - 1).size());
        }

        assertTrue(s.contextItem(3, 2));
        assertEquals("A live stream can't be set as notification sound", s.toast());
    }

    @Test
    public void aSoundPermissionAnsweredAfterARotationFindsNoTrack() {
        s.allowSounds();
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReflectionHelpers.setField(screen, "ringtoneAllowed", true);
        assertTrue(s.contextItem(1, 1));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        Audio104405 rotated = (Audio104405) s.controller().recreate().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        rotated.onRequestPermissionsResult(1, storage, granted);
        assertEquals("There is no playlist", s.toast());
        s.settle();
        rotated.onRequestPermissionsResult(1, storage, granted);
        assertEquals("Could not get the selected item", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        assertFalse(s.contextItem(3, 12));
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        String uri = "http://media.example.com/ep1.mp3";
        assertTrue(cache.isCached(uri));
        assertEquals(15, new File(cache.getLocalPath(uri)).length());
    }
}
