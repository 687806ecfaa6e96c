/*
 * Robolectric tests of the Audio105775 screen through ScreenTestSupport. They have no setUp: each
 * test calls open, which serves the episodes playlist and then opens the screen, so tests that set
 * asset tags do that before open. tearDown closes the helper. Rows are Bell, Steps, the expanded
 * episodes and the Night radio stream. The tests cover playback, modes kept across a refresh,
 * rotation after a stop, track info, sharing behind flags, system sounds waiting for settings
 * access, and the download cache.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Audio105775's jobs, each run on the screen as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio105775Test {
    private static final String FOLDER = "Audio105775/playlist_549618_57219_105775/";
    /**
     * NumberOfEntries comes last here, and entry 2 has no title, so its row shows as "Episodes".
     */
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode 1\n"
            + "File2=http://media.example.com/ep2.mp3\nNumberOfEntries=2\n";

    private final ScreenTestSupport s = new ScreenTestSupport();

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * The body is served before the screen opens, so the first expansion reads it. Callers that
     * need tags must set them before calling this.
     */
    private Audio105775 open() {
        s.serve("/episodes.pls", EPISODES);
        return s.open(Audio105775.class);
    }

    @Test
    public void opensWithItsExpandedTracksAndPlaysTheFirst() {
        open();
        assertEquals(Arrays.asList("Bell", "Steps", "Episode 1", "Episodes", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void playPauseStopNextPreviousAndSeek() {
        open();
        s.playerControls("Bell", "Steps");
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndStay() {
        open();
        s.shuffleAndRepeatButtons();
        // Shuffle is left on and repeat is set to one track before the refresh.
        s.menu(R.id.repeat_mode_single);

        // the choices are kept: the next expansion of the playlist takes them
        s.menu(R.id.refresh);
        // Both modes survive the refresh, so the new expansion applied the stored choices to the
        // service.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        // One click on the indicator turns shuffle off again, confirmed by the toast and the
        // service.
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
    }

    @Test
    public void aRotationAfterAStopDoesNotPlayTheLaunchTrackAgain() {
        Audio105775 screen = open();
        // AutoPlayTrack is put on the launch intent before the stop, so the recreate that follows
        // would replay it if the stop were not remembered.
        screen.getIntent().putExtra("AutoPlayTrack", 0);
        s.menu(R.id.stop);
        s.controller().recreate();
        s.settle();
        assertTrue(s.audio().isStopped());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgainAndAFailedOneKeepsIt() {
        open();
        // The NumberOfEntries line is swapped for a third titled entry. The rows become Bell,
        // Steps, Episode 1, Episodes, Episode 3 and Night radio, which is six rows.
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=2", "File3=http://media.example.com/ep3.mp3\nTitle3=Episode 3"));
        assertEquals(Arrays.asList("Bell", "Steps", "Episode 1", "Episodes", "Episode 3", "Night radio"), s.refresh());
        // A null body is a failed fetch, so the refresh keeps the six rows.
        s.serve("/episodes.pls", null);
        assertEquals(6, s.refresh().size());
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTags() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        // Artist and year tags are set, but no album tag, so the dialog shows the first two and
        // hides album.
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        assertEquals("Bell", s.trackInfo(0));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A fading bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        open();
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Night radio" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
        // The stream's own description still shows beside the fetched status.
        assertEquals("The station's live stream", s.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamServerWithoutStatusPageShowsTheItemAndIsNotAskedAgain() {
        open();
        assertEquals("Night radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        // The second lookup shows no status even though a page is now served, and the description
        // still appears.
        assertEquals("Night radio", s.trackInfo(4));
        assertEquals("The station's live stream", s.dialogText(R.id.description_text));
    }

    @Test
    public void aProgressDialogRestoredWithNothingToFetchSaysThereIsNoInfo() {
        // as Android brings it back after the info went to the old screen: no item is pending
        open().showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio105775 screen = open();
        // The shareEnabled flag must be set before the row share is offered.
        s.enable("shareEnabled");
        assertEquals("Listening to Episode 1 http://media.example.com/ep1.mp3", s.share(2));

        // the menu's share item tells what is playing
        s.enable("showShareAsAction");
        // The menu is rebuilt so that showShareAsAction takes effect before the share item is
        // chosen.
        screen.invalidateOptionsMenu();
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", s.sentText());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() {
        open();
        s.enable("ringtoneEnabled", "notificationEnabled", "alarmEnabled");
        s.allowSounds();
        assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(0, 1));
        assertArrayEquals(s.asset(FOLDER + "steps.wav"), s.setSound(1, 2));
        assertArrayEquals(s.asset(FOLDER + "bell.wav"), s.setSound(0, 3));
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void aSoundWaitsForTheSettingsAccessTheUserGives() {
        open();
        s.enable("notificationEnabled");
        s.allowSounds();
        s.settingsAccess(false);
        // Group 2 is the notification sound, taken from row 1, Steps.
        assertTrue(s.contextItem(1, 2));
        Intent settings = s.openSettings();
        // The sound is still unset while the user is on the settings screen, and it is written
        // only on the return.
        assertNull(s.defaultSound(2));
        s.returnFromSettings(settings);
        assertArrayEquals(s.asset(FOLDER + "steps.wav"), s.defaultSound(2));
    }

    @Test
    public void downloadCachesARemoteTrack() {
        open();
        s.serve("/ep1.mp3", "episode one");
        // The shipped row 0 offers none of the items 11, 12 and 19.
        assertFalse(s.contextItem(0, 11) || s.contextItem(0, 12) || s.contextItem(0, 19));
        assertEquals("episode one", s.download(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        open();
        s.serve("/ep1.mp3", "episode one");
        assertEquals("episode one", s.downloadAndPlay(2, "http://media.example.com/ep1.mp3"));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        open();
        s.serve("/ep1.mp3", "episode one");
        s.deleteDownload(2, "http://media.example.com/ep1.mp3");
    }
}
