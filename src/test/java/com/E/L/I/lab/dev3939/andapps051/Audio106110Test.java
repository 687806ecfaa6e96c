package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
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

/** Audio106110's jobs, each run on the screen opened from the home screen (ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio106110Test {
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode One\n";
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio106110 screen;

    @Before
    public void setUp() {
        s.serve("/episodes.pls", EPISODES);
        screen = s.open(Audio106110.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Bell", "Beep", "Episode One", "Radio live"), s.rowTitles());
        assertEquals("A one-second bell tone", ((TextView) s.row(0).findViewById(R.id.description)).getText().toString());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertEquals("Beep", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("0:05", s.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
        assertEquals(30, s.audio().getPosition() / 1000);
        assertEquals("0:30", s.text(R.id.time_current));

        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        s.click(R.id.next);
        assertEquals("Episode One", s.text(R.id.track_title));
        s.click(R.id.prev);
        s.click(R.id.prev);
        assertEquals("Bell", s.text(R.id.track_title));

        assertTrue(s.menu(R.id.stop));
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());

        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", s.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", s.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", s.toast());
        assertTrue(s.menu(R.id.repeat_mode_single));
        s.menu(R.id.shuffle_mode_on);

        s.controller().pause().stop().destroy();
        s.open(Audio106110.class);
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainAndARestartReloadsTheSavedOne() {
        s.serve("/episodes.pls", EPISODES + "File2=http://media.example.com/ep2.mp3\nTitle2=Episode Two\n");
        assertTrue(screen.onOptionsItemSelected(s.menuItem(R.id.refresh)));
        assertTrue(s.menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
        s.settle();
        assertEquals(Arrays.asList("Bell", "Beep", "Episode One", "Episode Two", "Radio live"), s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());

        s.serve("/episodes.pls", EPISODES);
        s.controller().pause().stop();
        s.settle();
        s.controller().restart().start().resume();
        s.settle();
        assertEquals(5, s.rowTitles().size());
    }

    @Test
    public void aFailedRefreshEndsItsProgressAndKeepsTheTracks() {
        s.serve("/episodes.pls", null);
        assertTrue(s.menu(R.id.refresh));
        assertNull(s.menuItem(R.id.refresh).getActionView());
        assertEquals(4, s.rowTitles().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        String bell = "Audio106110/playlist_549618_57219_106110/bell.wav";
        s.assetMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        s.assetMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(s.contextItem(0, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Band", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A one-second bell tone", s.dialogText(R.id.description_text));
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(3, 6));
        String separator = System.getProperty("line.separator");
        assertEquals("Radio live" + separator + separator + "Artist - Song", s.dialogText(R.id.title_text));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Status: online" + separator + "Listeners: 3 (2 unique)"));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfoAndIsNotAskedAgain() {
        assertTrue(s.contextItem(3, 6));
        assertEquals("Radio live", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadHtml);
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Song</body></html>");
        assertTrue(s.contextItem(3, 6));
        assertEquals("Radio live", s.dialogText(R.id.title_text));
    }

    @Test
    public void theInfoProgressWithNoTrackPendingEndsWithAToast() {
        // as Android restores it after a rotation that came with the answer
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        assertTrue(s.contextItem(3, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio live " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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

        assertTrue(s.contextItem(3, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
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
