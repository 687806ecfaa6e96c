/*
 * Drives the Audio104405 screen end to end under Robolectric through ScreenTestSupport. A podcast
 * playlist is served before each test opens the screen. Each test acts on rows, menus and dialogs,
 * then checks toasts, text, the playback service and the files written. Together the tests cover
 * listing, playback controls, shuffle and repeat, refresh and reload, track info, sharing, setting
 * sounds, a permission answered after a rotation, and downloads.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio104405Test {
    /**
     * Asset folder of the screen's shipped tracks, with a trailing slash so a file name can be
     * appended directly.
     */
    private static final String FOLDER = "Audio104405/playlist_549618_57219_104405/";
    /**
     * A one-entry M3U playlist: a 120-second episode titled Episode One at ep1.mp3.
     */
    private static final String PODCAST = "#EXTM3U\n#EXTINF:120,Episode One\nep1.mp3\n";
    private static final String STREAM = "http://radio.example.com:8000/live";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio104405 screen;

    @Before
    public void setUp() {
        // Served before opening, so the podcast entry is among the first rows.
        s.serve("/podcast.m3u", PODCAST);
        screen = s.open(Audio104405.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracks() {
        // Two shipped tracks come first, then the podcast episode, then the live stream.
        assertEquals(Arrays.asList("Intro", "Chime", "Episode One", "Live radio"), s.rowTitles());
        assertEquals("A short welcome tone", ((TextView) s.row(0).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertTrue(s.audio().isPlaying());
        assertEquals("Chime", s.text(R.id.track_title));
        // 1:00 is how TimeFormatter writes any length from 60000 to 60999 ms.
        assertEquals("1:00", s.text(R.id.time_total));
        s.elapse(5000);
        // After 5000 ms of playback the position reads 0:05.
        assertEquals("0:05", s.text(R.id.time_current));
        s.playerControls("Chime", "Episode One");
    }

    @Test
    public void shuffleAndRepeatModesReachTheService() {
        s.shuffleAndRepeatButtons();
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        assertTrue(s.menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        // Nothing has been played yet, so there is no current track to go to.
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainARestartReloadsTheSavedOneAndAFailedOneKeepsIt() {
        s.serve("/podcast.m3u", PODCAST + "#EXTINF:60,Episode Two\nep2.mp3\n");
        // A second episode on the server gives five rows after a refresh.
        assertEquals(Arrays.asList("Intro", "Chime", "Episode One", "Episode Two", "Live radio"), s.refresh());

        s.serve("/podcast.m3u", PODCAST);
        // The server is back to one episode, yet five rows return, so the restart shows the saved
        // playlist.
        s.restart();
        assertEquals(5, s.rowTitles().size());

        // Serving null makes the fetch fail, and the five rows stay.
        s.serve("/podcast.m3u", null);
        assertEquals(5, s.refresh().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        s.assetMetadata(FOLDER + "intro.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        s.assetMetadata(FOLDER + "intro.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("Intro", s.trackInfo(0));
        assertEquals("The Band", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        // No album tag was set, so the album line is hidden.
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A short welcome tone", s.dialogText(R.id.description_text));

        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // With the status page served, the current song is appended to the stream's title.
        assertEquals("Live radio" + ScreenTestSupport.SONG, s.trackInfo(3));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfoAndIsNotAskedAgain() {
        // No status page is served, so the dialog shows only the stream's own info.
        assertEquals("Live radio", s.trackInfo(3));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // The page now exists, yet no song appears, because the earlier failure is remembered.
        assertEquals("Live radio", s.trackInfo(3));
    }

    @Test
    public void sharesATrack() {
        // A live stream's share text includes its URL.
        assertEquals("Listening to Live radio " + STREAM, s.share(3));
        s.clickRow(1);
        assertTrue(s.menu(R.id.share));
        // Sharing the playing track gives only its title.
        assertEquals("Listening to Chime", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        s.allowSounds();
        // Before the allowed flags are enabled, group 1 on row 1 is not handled.
        assertFalse(s.contextItem(1, 1));
        s.enable("ringtoneAllowed", "notificationAllowed", "alarmAllowed");
        // Each of groups 1 to 3 writes bytes equal to the shipped chime.wav.
        for (int group = 1; group <= 3; group++) {
            assertArrayEquals(s.asset(FOLDER + "chime.wav"), s.setSound(1, group));
        }
        // Group 2 on the live stream row is handled, but refused with a toast.
        assertTrue(s.contextItem(3, 2));
        assertEquals("A live stream can't be set as notification sound", s.toast());
    }

    @Test
    public void aSoundPermissionAnsweredAfterARotationFindsNoTrack() {
        s.allowSounds();
        // Without storage permission, the request is made with code 1.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.enable("ringtoneAllowed");
        assertTrue(s.contextItem(1, 1));
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        // recreate builds a new activity instance, as a rotation would.
        Audio104405 rotated = (Audio104405) s.controller().recreate().get();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Answered at once, the new instance has no playlist loaded yet.
        rotated.onRequestPermissionsResult(1, storage, granted);
        assertEquals("There is no playlist", s.toast());
        // Once loading settles there is a playlist, but the selected item is not found.
        s.settle();
        rotated.onRequestPermissionsResult(1, storage, granted);
        assertEquals("Could not get the selected item", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // The adapter adds download items only to tracks that are not live streams, so none of
        // groups 11, 12 or 19 is handled on the live stream row.
        assertFalse(s.contextItem(3, 11) || s.contextItem(3, 12) || s.contextItem(3, 19));
        // Row 2, the podcast episode, downloads the served file, and the returned text is the
        // cached copy's content.
        assertEquals("ID3 episode one", s.download(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // Download and play leaves the same bytes cached before playback.
        assertEquals("ID3 episode one", s.downloadAndPlay(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // Checks that Delete download removes the cached copy of the episode.
        s.deleteDownload(2, "http://media.example.com/ep1.mp3");
    }
}
