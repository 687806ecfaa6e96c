/*
 * Runs Audio531850 through ScreenTestSupport, where open serves a one-entry PLS playlist and then
 * returns the screen so tests can call it directly. The list is two shipped tracks, the single
 * episode and the stream, so stream checks use row 3 here. Tests cover controls, modes, a refresh
 * that also grows the service's playlist, track info, sharing and sound setting behind switches,
 * and the download cache. tearDown closes the support after each test.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Audio531850 opened from the home screen, its jobs run against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio531850Test {
    private static final String FOLDER = "Audio531850/playlist_549618_57219_531850/";
    private static final String EPISODE = "http://media.example.com/ep1.wav";
    /**
     * One entry closed by NumberOfEntries=1, which the refresh test replaces to add a second.
     */
    private static final String EPISODES = "[playlist]\nFile1=" + EPISODE + "\nTitle1=Episode 1\nNumberOfEntries=1\n";
    private final ScreenTestSupport s = new ScreenTestSupport();

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * Returns the screen for tests that must act on it, such as showing a dialog or rebuilding the
     * menu.
     */
    private Audio531850 open() {
        s.serve("/episodes.pls", EPISODES);
        return s.open(Audio531850.class);
    }

    @Test
    public void opensWithItsExpandedTracksAndPlaysTheFirst() {
        open();
        assertEquals(Arrays.asList("Bell", "Pulse", "Episode 1", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void playPauseStopNextPreviousSeek() {
        open();
        // Bell and Pulse are rows 0 and 1, the titles the controls move between.
        s.playerControls("Bell", "Pulse");
        s.clickRow(2);
        assertEquals(EPISODE, s.audio().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatModes() {
        open();
        s.shuffleAndRepeatButtons();
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        // menu returns true for the handled repeat item, and the service then holds ALL_TRACKS.
        assertTrue(s.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        // EPISODE has one '1', so the replace turns ep1.wav into ep2.wav; the new pair takes the
        // count line's place, yet Episode 2 is still expected before the stream.
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=1", "File2=" + EPISODE.replace('1', '2') + "\nTitle2=Episode 2"));
        assertEquals(Arrays.asList("Bell", "Pulse", "Episode 1", "Episode 2", "Night radio"), s.refresh());
        // The service's own playlist must grow to the five rows, not only the screen.
        assertEquals(5, s.audio().getPlaylist().size());
    }

    @Test
    public void trackInfoOfAShippedTrack() {
        open();
        // Tags are given after open and are read at lookup time, so all three tag rows show.
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("Tones", s.dialogText(R.id.album_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertEquals("A fading bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() {
        open();
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // Row 3 is the stream here; its title gains the current song.
        assertEquals("Night radio" + ScreenTestSupport.SONG, s.trackInfo(3));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
    }

    /** A stream without a status page shows its own title and is not asked again; no track: a toast. */
    @Test
    public void trackInfoThatCannotBeHad() {
        Audio531850 screen = open();
        // No status page is served yet, so the stream shows its own title and no status row.
        assertEquals("Night radio", s.trackInfo(3));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Night radio", s.trackInfo(3));
        // The track-info progress dialog shown with no track pending must give up with a toast
        // once work settles.
        screen.showDialog(Audio531850.DIALOG_GETTING_TRACK_INFO);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio531850 screen = open();
        // Sharing a row needs shareMenuEnabled; the action item needs shareActionVisible plus a
        // menu rebuild, which supportInvalidateOptionsMenu and settle force.
        s.enable("shareMenuEnabled");
        assertEquals("Listening to Episode 1 " + EPISODE, s.share(2));
        s.enable("shareActionVisible");
        screen.supportInvalidateOptionsMenu();
        s.settle();
        assertNotNull(s.menuItem(R.id.share));
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setRingtoneNotificationAndAlarmSound() {
        open();
        s.allowSounds();
        s.enable("ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled");
        // Each group uses a different row, so each written sound must come from the chosen row:
        // Pulse, then Bell, then Pulse.
        assertArrayEquals(s.asset(FOLDER + "pulse.wav"), s.setSound(1, 1));
        assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(0, 2));
        assertArrayEquals(s.asset(FOLDER + "pulse.wav"), s.setSound(1, 3));
        // Row 3 is the stream: the item is handled with a ringtone toast.
        assertTrue(s.contextItem(3, 1));
        assertEquals("A live stream can't be set as ringtone", s.toast());
    }

    @Test
    public void downloadATrackIntoTheCache() {
        open();
        s.serve("/ep1.wav", "RIFF episode");
        assertEquals("RIFF episode", s.download(2, EPISODE));
        // Even after a download has run, none of these items is handled on the stream row.
        assertFalse(s.contextItem(3, 11) || s.contextItem(3, 12) || s.contextItem(3, 19));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        open();
        s.serve("/ep1.wav", "RIFF episode");
        // The served body must come back after the episode is cached and played.
        assertEquals("RIFF episode", s.downloadAndPlay(2, EPISODE));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        open();
        s.serve("/ep1.wav", "RIFF episode");
        // The episode's body is served so the cache has content for it; all checks are inside
        // deleteDownload.
        s.deleteDownload(2, EPISODE);
    }
}
