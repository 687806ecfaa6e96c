/*
 * Robolectric tests of the Audio105502 screen through ScreenTestSupport. setUp serves the lectures
 * playlist before opening the screen, and tearDown closes the helper. Rows are Bell, Pulse, the
 * expanded lecture entries and the Night radio stream. The tests check playback, including the
 * blinking time, rotation after a stop, shuffle and repeat menu state, sharing, refresh, track
 * info with a fallback for a missing file, system sounds that wait for settings access, and the
 * download cache.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio105502Test {
    /**
     * Entry 2 has no Title2 line, and its row shows as "Lectures" until a refresh supplies a
     * title.
     */
    private static final String LECTURES = "[playlist]\nNumberOfEntries=2\nFile1=http://media.example.com/one.wav\n"
            + "Title1=Lecture one\nFile2=http://media.example.com/two.wav\n";
    private static final String FOLDER = "Audio105502/playlist_549618_57219_105502/";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio105502 screen;

    @Before
    public void setUp() {
        s.serve("/lectures.pls", LECTURES);
        screen = s.open(Audio105502.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        // Rows are two shipped tracks, the lecture entries and the stream at index 4.
        assertEquals(Arrays.asList("Bell", "Pulse", "Lecture one", "Lectures", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void playerControlsDriveTheService() {
        // paused in the blink's hidden phase, the time shows again
        assertFalse(s.shows(R.id.time_current));
        // Pausing keeps the current time visible, while during playback it blinks.
        s.click(R.id.pause);
        assertTrue(s.shows(R.id.time_current));
        s.click(R.id.play);
        s.playerControls("Bell", "Pulse");
    }

    @Test
    public void aRotationAfterAStopDoesNotPlayTheLaunchTrackAgain() {
        // The AutoPlayTrack extra is set before the stop and the recreate, so the test shows that
        // a recreated screen does not start that track after a user stop.
        screen.getIntent().putExtra("AutoPlayTrack", 1);
        s.menu(R.id.stop);
        s.controller().recreate();
        s.settle();
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.shuffleAndRepeatButtons();
        // Each menu choice reaches the service at once. After the recreate, the last shuffle and
        // repeat choices come back as checked menu items.
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        s.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.menu(R.id.shuffle_mode_on);
        s.controller().recreate();
        s.settle();
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", s.toast());
        s.menu(R.id.share);
        assertEquals("Listening to Bell", s.sentText());
        // Row 2 is a remote entry, so its shared text ends with its address. The menu share uses
        // the playing track, Bell, without an address.
        assertEquals("Listening to Lecture one http://media.example.com/one.wav", s.share(2));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndAFailedOneKeepsIt() {
        // Adding Title2 renames the untitled row to "Lecture two", and the row count stays at
        // five.
        s.serve("/lectures.pls", LECTURES + "Title2=Lecture two\n");
        assertEquals(Arrays.asList("Bell", "Pulse", "Lecture one", "Lecture two", "Night radio"), s.refresh());
        // A body that does not parse as a playlist is treated as a failed fetch, and the five rows
        // stay.
        s.serve("/lectures.pls", "not a playlist");
        assertEquals(5, s.refresh().size());
    }

    @Test
    public void trackInfoOfAShippedTrackAndOfTheLiveStream() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("Tone Maker", s.dialogText(R.id.artist_text));
        // Only an artist tag was set, so the album field is hidden.
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A single fading bell tone", s.dialogText(R.id.description_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // With the status page served, the stream's title gains SONG and the status text replaces
        // the tag fields.
        assertEquals("Night radio" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
        assertFalse(s.dialogShows(R.id.artist_text));
    }

    @Test
    public void trackInfoWhenNoneCanBeHad() {
        // the stream's server has no status page: the dialog shows the item, and it is not asked again
        assertEquals("Night radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // The second lookup shows no status, because the server was marked after the first
        // failure.
        assertEquals("Night radio", s.trackInfo(4));
        // a shipped track whose file cannot be opened: its own title and description
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "gone.wav";
        assertEquals("Pulse", s.trackInfo(1));
        assertEquals("A low steady pulse", s.dialogText(R.id.description_text));
        // The open dialog is closed before dialog 3 is shown without a pending track.
        s.closeDialog();
        // the looking-up dialog with no track to look up
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundOnceSettingsAccessIsGiven() {
        s.allowSounds();
        // This screen reads "…Allowed" flag names, not the "…Enabled" names other screens use.
        s.enable("ringtoneAllowed", "notificationAllowed", "alarmAllowed");
        // without the write-settings grant the user is sent to the settings screen first
        s.settingsAccess(false);
        // Group 1 is the ringtone. With settings access refused, the item sends the user to
        // settings, and the sound is written only after the return.
        assertTrue(s.contextItem(0, 1));
        s.returnFromSettings(s.openSettings());
        assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.defaultSound(1));
        // Notification takes row 1's pulse.wav, and alarm takes row 0's bell.wav.
        assertArrayEquals(s.asset(FOLDER + "pulse.wav"), s.setSound(1, 2));
        assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(0, 3));
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
        // no telephony: no ringtone item
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(s.contextItem(0, 1));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() {
        s.serve("/one.wav", "RIFF lecture one");
        assertEquals("RIFF lecture one", s.download(2, "http://media.example.com/one.wav"));
        // The stream row offers none of the items 11, 12 and 19.
        assertFalse(s.contextItem(4, 11) || s.contextItem(4, 12) || s.contextItem(4, 19));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/one.wav", "RIFF lecture one");
        assertEquals("RIFF lecture one", s.downloadAndPlay(2, "http://media.example.com/one.wav"));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        s.serve("/one.wav", "RIFF lecture one");
        s.deleteDownload(2, "http://media.example.com/one.wav");
    }
}
