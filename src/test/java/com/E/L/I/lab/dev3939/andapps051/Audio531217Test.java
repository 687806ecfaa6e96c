/*
 * Exercises Audio531217 through ScreenTestSupport, with setUp serving a two-entry PLS playlist and
 * opening the screen before every test. Each test therefore starts from the expanded list of two
 * shipped tracks, two episodes and a stream at row 4. Tests cover playback and the clock, modes
 * that survive a reopen, refresh, track info for an asset and a live stream, sharing and sound
 * setting behind switches, and the download cache. tearDown closes the support so served paths and
 * services do not carry into the next test.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio531217Test {
    private static final String FOLDER = "Audio531217/playlist_549618_57219_531217/";
    /**
     * PLS entries pair FileN with TitleN by number and end with NumberOfEntries, so adding a third
     * entry means replacing that last line.
     */
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode one\n"
            + "File2=http://media.example.com/ep2.mp3\nTitle2=Episode two\nNumberOfEntries=2\n";
    /**
     * The stream row's uri; after a failed status lookup the screen keeps it in lastBadHtml.
     */
    private static final String STREAM = "http://radio.example.com:8000/stream";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio531217 screen;

    @Before
    public void setUp() {
        // Served before the screen opens, since the rows asserted right after opening are the
        // expanded ones.
        s.serve("/episodes.pls", EPISODES);
        screen = s.open(Audio531217.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Bell", "Tick", "Episode one", "Episode two", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        // Row 1 is Tick, a one-minute track; elapse moves five seconds, so the clock reads 0:05.
        s.clickRow(1);
        assertEquals("Tick", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
        s.elapse(5000);
        assertEquals("0:05", s.text(R.id.time_current));
        s.playerControls("Tick", "Episode one");
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.shuffleAndRepeatButtons();
        // After the button checks, a click on the indicator reports shuffle off; repeat single and
        // shuffle on are then set so the reopen reads back non-default modes.
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        assertTrue(s.menu(R.id.repeat_mode_single));
        s.menu(R.id.shuffle_mode_on);

        // a new screen reads the modes back
        s.reopen(Audio531217.class);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainAndAFailedOneKeepsIt() {
        // Inserts File3 and Title3 before the count line and raises it to 3; the new episode lands
        // after the others and before the stream.
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=2", "File3=http://media.example.com/ep3.mp3\n"
                + "Title3=Episode three\nNumberOfEntries=3"));
        assertEquals(Arrays.asList("Bell", "Tick", "Episode one", "Episode two", "Episode three", "Night radio"),
                s.refresh());
        // A null body fails the fetch; the refresh must still return the six rows it had.
        s.serve("/episodes.pls", null);
        assertEquals(6, s.refresh().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        // Tags are given before the lookup; no album tag is set, so that row stays hidden.
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A single bell tone", s.dialogText(R.id.description_text));

        // Served only now, so this stream lookup succeeds and shows the status text in place of
        // the tag rows.
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Night radio" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
        assertFalse(s.dialogShows(R.id.artist_text));
    }

    @Test
    public void withoutInfoShowsTheTrackAloneOrSaysSo() {
        // the stream serves no status page: its own info, and it is not asked again
        assertEquals("Night radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        // The stream's uri is remembered as failed, so serving the page afterwards must not change
        // the result.
        assertEquals(STREAM, screen.lastBadHtml);
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Night radio", s.trackInfo(4));

        // a shipped track that cannot be opened
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).folder = "missing";
        assertEquals("Tick", s.trackInfo(1));
        assertEquals("A short square-wave tick", s.dialogText(R.id.description_text));

        // a progress dialog brought back with no track left to read
        screen.showDialog(3);
        // Lets the dialog's work finish so the toast can be read.
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        // Sharing stays off until canShare is enabled, so the first attempt gives null; a stream
        // share then adds its uri.
        assertNull(s.share(4));
        s.enable("canShare");
        assertEquals("Listening to Night radio " + STREAM, s.share(4));
        // The menu share sends what plays now, Bell.
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        s.allowSounds();
        // Before the switches are enabled the item is not handled.
        assertFalse(s.contextItem(0, 1));
        s.enable("canSetRingtone", "canSetNotification", "canSetAlarm");
        for (int group = 1; group <= 3; group++) {
            // Every group must write the exact bytes of bell.wav.
            assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(0, group));
        }
        // Row 4 is the stream: the item is handled but only with a toast.
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // On the stream row none of these three items is handled.
        assertFalse(s.contextItem(4, 11) || s.contextItem(4, 12) || s.contextItem(4, 19));
        // Row 2 is Episode one; the cached body must match what was served.
        assertEquals("ID3 episode one", s.download(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // The same served body must come back after the track is cached and played.
        assertEquals("ID3 episode one", s.downloadAndPlay(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        // The episode's body is served so the cache has content for it; all checks are inside
        // deleteDownload.
        s.serve("/ep1.mp3", "ID3 episode one");
        s.deleteDownload(2, "http://media.example.com/ep1.mp3");
    }
}
