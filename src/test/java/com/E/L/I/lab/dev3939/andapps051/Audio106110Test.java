/*
 * Robolectric tests of the Audio106110 screen through ScreenTestSupport. setUp serves a one-entry
 * episodes playlist before opening the screen, and tearDown closes the helper. The four rows are
 * Bell, Beep, Episode One and the Radio live stream at index 3. The tests check playback with a
 * time that blinks while paused, modes kept across a reopen, rotation after a stop, refresh and
 * restart, track info, sharing, system sounds and the download cache.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Audio106110's jobs, each run on the screen opened from the home screen (ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
public class Audio106110Test {
    private static final String FOLDER = "Audio106110/playlist_549618_57219_106110/";
    /**
     * A single titled entry with no NumberOfEntries line still expands into one row.
     */
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode One\n";
    /**
     * The stream's address as the screen shows it in lastBadHtml and in shared text.
     */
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
        // 5000 ms elapsed on the one-minute track reads "0:05".
        s.elapse(5000);
        assertEquals("0:05", s.text(R.id.time_current));
        // the time blinks out while paused
        s.click(R.id.pause);
        // While paused the time blinks out, and after play it shows again.
        assertFalse(s.shows(R.id.time_current));
        s.click(R.id.play);
        assertTrue(s.shows(R.id.time_current));
        s.playerControls("Beep", "Episode One");
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.shuffleAndRepeatButtons();
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        assertTrue(s.menu(R.id.repeat_mode_single));
        s.menu(R.id.shuffle_mode_on);

        // After the reopen, the last shuffle and repeat choices are checked in the menu.
        s.reopen(Audio106110.class);
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void aRotationAfterAStopDoesNotPlayTheLaunchTrackAgain() {
        screen.getIntent().putExtra("AutoPlayTrack", 1);
        s.menu(R.id.stop);
        s.controller().recreate();
        s.settle();
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainARestartReloadsTheSavedOneAndAFailedOneKeepsIt() {
        // A second titled entry adds one row before the stream, giving five rows.
        s.serve("/episodes.pls", EPISODES + "File2=http://media.example.com/ep2.mp3\nTitle2=Episode Two\n");
        assertEquals(Arrays.asList("Bell", "Beep", "Episode One", "Episode Two", "Radio live"), s.refresh());

        // The restart keeps five rows although the one-entry body is served, so it loads the saved
        // list.
        s.serve("/episodes.pls", EPISODES);
        s.restart();
        assertEquals(5, s.rowTitles().size());

        // A null body is a failed fetch, and the refresh keeps the five rows.
        s.serve("/episodes.pls", null);
        assertEquals(5, s.refresh().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("The Band", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        // No album tag was set, so that field is hidden.
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A one-second bell tone", s.dialogText(R.id.description_text));

        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Radio live" + ScreenTestSupport.SONG, s.trackInfo(3));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void withoutInfoShowsTheStreamAloneOrSaysSo() {
        // the stream's server has no status page: it is not asked again
        assertEquals("Radio live", s.trackInfo(3));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        // The failed status lookup records the stream's address, and the later lookup shows no
        // status.
        assertEquals(STREAM, screen.lastBadHtml);
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Radio live", s.trackInfo(3));

        // the info progress with no track pending, as Android restores it after a rotation that came with the answer
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        // The stream share ends with its address. The menu share names the playing Bell alone.
        assertEquals("Listening to Radio live " + STREAM, s.share(3));
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        s.allowSounds();
        // Before the "…Allowed" flags are set, the ringtone item for row 1 is not offered.
        assertFalse(s.contextItem(1, 1));
        s.enable("ringtoneAllowed", "notificationAllowed", "alarmAllowed");
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 are ringtone, notification and alarm, and each gets row 1's beep.wav.
            assertArrayEquals(s.asset(FOLDER + "beep.wav"), s.setSound(1, group));
        }
        // The stream row offers the alarm item but refuses it with a toast.
        assertTrue(s.contextItem(3, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // The stream row at index 3 offers none of the items 11, 12 and 19.
        assertFalse(s.contextItem(3, 11) || s.contextItem(3, 12) || s.contextItem(3, 19));
        assertEquals("ID3 episode one", s.download(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/ep1.mp3", "ID3 episode one");
        assertEquals("ID3 episode one", s.downloadAndPlay(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        s.deleteDownload(2, "http://media.example.com/ep1.mp3");
    }
}
