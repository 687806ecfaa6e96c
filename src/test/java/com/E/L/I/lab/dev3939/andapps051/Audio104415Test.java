/*
 * Robolectric tests that drive the Audio104415 screen through the shared ScreenTestSupport helper
 * `s`, which serves remote files, opens and reopens the screen, and reads back rows, dialogs,
 * toasts, sounds and the audio service state. Before each test, setUp serves the two-entry remote
 * playlist and then opens the screen. tearDown closes the helper, so every test starts from a
 * fresh screen and server. The tests cover the expanded track list, player controls, shuffle and
 * repeat modes, track info for a shipped file and a live stream, sharing, setting system sounds
 * with permission prompts, and the download cache.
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio104415Test {
    private static final String FOLDER = "Audio104415/playlist_549618_57219_104415/";
    /**
     * A PLS body with two titled entries. The screen expands it into the rows "Episode One" and
     * "Episode Two" between the shipped tracks and the stream, as TRACKS shows.
     */
    private static final String EPISODES = "[playlist]\nNumberOfEntries=2\nFile1=http://media.example.com/ep1.mp3\n"
            + "Title1=Episode One\nFile2=http://media.example.com/ep2.mp3\nTitle2=Episode Two\n";
    private static final String STREAM = "http://radio.example.com:8000/stream";
    /**
     * The full row order after expansion. Row indexes used below follow it: 0 is Welcome, 1 is
     * Bell, 2 is Episode One and 4 is the live stream Radio.
     */
    private static final List<String> TRACKS = Arrays.asList("Welcome", "Bell", "Episode One", "Episode Two", "Radio");
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio104415 screen;

    @Before
    public void setUp() {
        // Served before open, so the screen's first expansion of the playlist finds this body.
        s.serve("/episodes.pls", EPISODES);
        screen = s.open(Audio104415.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsExpandedTracksAndPlaysTheFirst() {
        assertEquals(TRACKS, s.rowTitles());
        // Row 0 shows the shipped track's own description under its title.
        assertEquals("A soft welcome tone", ((TextView) s.row(0).findViewById(R.id.description)).getText().toString());
        assertTrue(s.audio().isPlaying());
        assertEquals("Welcome", s.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertEquals("Bell", s.text(R.id.track_title));
        // Total and elapsed times read as minutes and seconds: a 60 000 ms track shows "1:00", and
        // after 5000 ms have elapsed the current time shows "0:05".
        assertEquals("1:00", s.text(R.id.time_total));
        s.elapse(5000);
        assertEquals("0:05", s.text(R.id.time_current));
        // playerControls takes the current title and the title expected after a skip forward; Bell
        // is followed by Episode One in row order.
        s.playerControls("Bell", "Episode One");
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.shuffleAndRepeatButtons();
        // After shuffleAndRepeatButtons, one click on the indicator turns shuffle off, and the
        // toast and the service's mode both confirm it.
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        // menu returns true when the screen handled the item.
        assertTrue(s.menu(R.id.repeat_mode_single));
        s.menu(R.id.shuffle_mode_on);

        // a new screen reads the modes back
        s.reopen(Audio104415.class);
        // The reopened screen shows shuffle on and repeat one track, which were the last choices
        // made before the reopen.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainARestartLoadsTheSavedOneAndAFailedOneKeepsIt() {
        // Replacing "=2\n" touches only the NumberOfEntries line, so the served list becomes three
        // entries. The rows are then Welcome, Bell, Episode One, Episode Two, Episode Three and
        // Radio, which is six rows with Episode Three at index 4.
        s.serve("/episodes.pls", EPISODES.replace("=2\n", "=3\n") + "File3=http://media.example.com/ep3.mp3\nTitle3=Episode Three\n");
        List<String> titles = s.refresh();
        assertEquals(6, titles.size());
        assertEquals("Episode Three", titles.get(4));

        // Serving the two-entry body again and restarting still gives six rows, so a restart loads
        // the list saved by the last refresh instead of fetching again.
        s.serve("/episodes.pls", EPISODES);
        s.restart();
        assertEquals(6, s.rowTitles().size());

        // A null body stands for a failed fetch, and the refresh keeps the six rows it had.
        s.serve("/episodes.pls", null);
        assertEquals(6, s.refresh().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        // Tags set on the asset under FOLDER are what the info dialog reads for row 1.
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        assertEquals("Bell", s.trackInfo(1));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("Chimes", s.dialogText(R.id.album_text));
        // No year tag was set, so its field is hidden rather than shown empty.
        assertFalse(s.dialogShows(R.id.year_text));
        assertEquals("A fading bell", s.dialogText(R.id.description_text));

        // With a status page on the stream's server, the dialog title gains SONG and the status
        // text appears, while the file tag fields stay hidden.
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Radio" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
        assertFalse(s.dialogShows(R.id.artist_text));
    }

    @Test
    public void withoutInfoShowsTheStreamAloneOrSaysSo() {
        // the stream's server has no status page: it is not asked again
        assertEquals("Radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        // After a failed status lookup, lastBadHtml holds the stream's address, and that address
        // is not asked again, even once a page is served.
        assertEquals(STREAM, screen.lastBadHtml);
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));

        // the looking-up dialog without a track, as the system restores it after the lookup ended
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        // Sharing the stream adds its address after the title, while the shipped track chosen from
        // the menu shares only its title.
        assertEquals("Listening to Radio " + STREAM, s.share(4));
        s.clickRow(1);
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        s.allowSounds();
        // Without the enable flags, the sound item for group 1 is not offered.
        assertFalse(s.contextItem(1, 1));
        s.enable("ringtoneEnabled", "notificationEnabled", "alarmEnabled");
        // Groups 1, 2 and 3 are ringtone, notification and alarm. Each one writes the bell.wav
        // bytes as the sound.
        for (int group = 1; group <= 3; group++) {
            assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(1, group));
        }
        // The stream row still offers the alarm item, but choosing it only shows a refusal toast.
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void asksForTheSettingsAndStorageItLacksThenSetsTheSound() {
        s.allowSounds();
        // Both storage permission and settings access are missing, so setting the alarm sound
        // first sends the user to the settings screen and then asks for storage.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.settingsAccess(false);
        s.enable("alarmEnabled");
        assertTrue(s.contextItem(0, 3));
        s.returnFromSettings(s.openSettings());
        // The storage request uses request code 3, which the grant below answers.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        s.settle();
        // Once granted, row 0's welcome.wav becomes the default alarm sound.
        assertArrayEquals(s.asset(FOLDER + "welcome.wav"), s.defaultSound(3));
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        // The live stream row offers none of the items 11, 12 and 19.
        assertFalse(s.contextItem(4, 11) || s.contextItem(4, 12) || s.contextItem(4, 19));
        // Row 2 is Episode One, and the cached file holds exactly the body served for ep1.mp3.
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
