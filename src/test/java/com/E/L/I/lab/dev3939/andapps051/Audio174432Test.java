/*
 * Robolectric tests of the Audio174432 screen through ScreenTestSupport. There is no setUp: open
 * serves the playlist under /audio174432/ and opens the screen, storing it in the screen field.
 * Tests that need tags, a status page, a download body or sound access arrange these before open.
 * tearDown closes the helper. The tests cover the saved list used on reopen, player controls,
 * modes, refresh, track info, sharing, system sounds and the download cache.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio174432Test {
    private static final String ASSETS = "Audio174432/playlist_549618_57219_174432/";
    private static final String EPISODE = "http://media.example.com/audio174432/ep1.mp3";
    /**
     * Two titled entries expand into rows 2 and 3, between the shipped Bell and Hum and the
     * Station stream.
     */
    private static final String PLS = "[playlist]\nFile1=" + EPISODE + "\nTitle1=Episode one\n"
            + "File2=http://media.example.com/audio174432/ep2.mp3\nTitle2=Episode two\nNumberOfEntries=2\n";
    /**
     * Row order after expansion. Index 2 is the first episode and index 4 is the stream.
     */
    private static final List<String> TITLES = Arrays.asList("Bell", "Hum", "Episode one", "Episode two", "Station");
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio174432 screen;

    @After
    public void tearDown() {
        s.close();
    }

    private void open() {
        s.serve("/audio174432/episodes.pls", PLS);
        screen = s.open(Audio174432.class);
    }

    @Test
    public void opensFromHomeWithItsExpandedTracksAndPlaysTheFirst() {
        open();
        assertEquals(TITLES, s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void reopenedItLoadsTheListItSavedWithoutFetching() {
        open();
        // An empty body would expand to nothing, so finding all five rows after the reopen shows
        // that the saved list was loaded without a fetch.
        s.serve("/audio174432/episodes.pls", "");
        s.reopen(Audio174432.class);
        assertEquals(TITLES, s.rowTitles());
        assertEquals("Bell", s.text(R.id.track_title));
    }

    @Test
    public void playerControlsDriveTheService() {
        open();
        s.playerControls("Bell", "Hum");
        // Choosing row 2 makes the service's current item the remote episode, which plays from its
        // own address.
        s.clickRow(2);
        assertEquals("Episode one", s.text(R.id.track_title));
        assertEquals(EPISODE, s.audio().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        open();
        s.shuffleAndRepeatButtons();
        // After shuffleAndRepeatButtons, one click on the indicator sets the service back to
        // sequential.
        s.click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsItWhenThatFails() {
        open();
        // An empty body counts as a failed fetch, and the refresh returns the unchanged titles.
        s.serve("/audio174432/episodes.pls", "");
        assertEquals(TITLES, s.refresh());
        // A third entry is added after NumberOfEntries=2, and the rows still grow to six with
        // Episode three before Station.
        s.serve("/audio174432/episodes.pls", PLS + "File3=http://media.example.com/audio174432/ep3.mp3\nTitle3=Episode three\n");
        assertEquals(Arrays.asList("Bell", "Hum", "Episode one", "Episode two", "Episode three", "Station"), s.refresh());
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTags() {
        s.assetMetadata(ASSETS + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(ASSETS + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A high bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        // The status page is served before open, so the first info lookup on the stream finds it.
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        open();
        assertEquals("Station" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void withoutInfoShowsTheStreamAloneOrSaysSo() {
        open();
        // the stream's server has no status page: it is not asked again
        assertEquals("Station", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Station", s.trackInfo(4));
        // the looking-up dialog with nothing to fetch
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        // The shipped Hum is shared by title alone. The remote episode also carries its address.
        assertEquals("Listening to Hum", s.share(1));
        assertEquals("Listening to Episode one " + EPISODE, s.share(2));
        s.menu(R.id.share);
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // Sound access is allowed before the screen opens, and the "canSet…" flags are what this
        // screen reads.
        s.allowSounds();
        open();
        s.enable("canSetRingtone", "canSetNotificationSound", "canSetAlarmSound");
        for (int group = 1; group <= 3; group++) {
            // Row 0's bell.wav is written for each of groups 1 to 3.
            assertArrayEquals(s.asset(ASSETS + "bell.wav"), s.setSound(0, group));
        }
        // Group 2 is the notification sound, and the stream row offers it only to refuse with a
        // toast.
        assertTrue(s.contextItem(4, 2));
        assertEquals("A live stream can't be set as notification sound", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/audio174432/ep1.mp3", "episode one");
        open();
        // The stream row offers none of the items 11, 12 and 19.
        assertFalse(s.contextItem(4, 11) || s.contextItem(4, 12) || s.contextItem(4, 19));
        // Row 2's cached file holds exactly the body served at the episode's path.
        assertEquals("episode one", s.download(2, EPISODE));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/audio174432/ep1.mp3", "episode one");
        open();
        assertEquals("episode one", s.downloadAndPlay(2, EPISODE));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        s.serve("/audio174432/ep1.mp3", "episode one");
        open();
        s.deleteDownload(2, EPISODE);
    }
}
