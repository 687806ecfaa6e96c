package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio104415Test {
    private static final String FOLDER = "Audio104415/playlist_549618_57219_104415/";
    private static final String EPISODES = "[playlist]\nNumberOfEntries=2\nFile1=http://media.example.com/ep1.mp3\n"
            + "Title1=Episode One\nFile2=http://media.example.com/ep2.mp3\nTitle2=Episode Two\n";
    private static final String STREAM = "http://radio.example.com:8000/stream";
    private static final List<String> TRACKS = Arrays.asList("Welcome", "Bell", "Episode One", "Episode Two", "Radio");
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio104415 screen;

    @Before
    public void setUp() {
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
        assertEquals("A soft welcome tone", ((TextView) s.row(0).findViewById(R.id.description)).getText().toString());
        assertTrue(s.audio().isPlaying());
        assertEquals("Welcome", s.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("0:05", s.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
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
        assertEquals("Welcome", s.text(R.id.track_title));

        assertTrue(s.menu(R.id.stop));
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());

        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", s.toast());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", s.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", s.toast());
        assertTrue(s.menu(R.id.repeat_mode_single));
        s.menu(R.id.shuffle_mode_on);

        // a new screen reads the modes back
        s.controller().pause().stop().destroy();
        s.open(Audio104415.class);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndARestartLoadsTheSavedOne() {
        s.serve("/episodes.pls", EPISODES.replace("=2\n", "=3\n") + "File3=http://media.example.com/ep3.mp3\nTitle3=Episode Three\n");
        assertTrue(s.menu(R.id.refresh));
        assertEquals(6, s.rowTitles().size());
        assertEquals("Episode Three", s.rowTitles().get(4));
        assertNull(s.menuItem(R.id.refresh).getActionView());

        s.serve("/episodes.pls", EPISODES);
        s.controller().pause().stop();
        s.settle();
        s.controller().restart().start().resume();
        s.settle();
        assertEquals(6, s.rowTitles().size());
    }

    @Test
    public void aFailedRefreshEndsItsProgressAndKeepsTheTracks() {
        s.serve("/episodes.pls", null);
        assertTrue(s.menu(R.id.refresh));
        assertNull(s.menuItem(R.id.refresh).getActionView());
        assertEquals(TRACKS, s.rowTitles());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        assertTrue(s.contextItem(1, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("Chimes", s.dialogText(R.id.album_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.year_text).getVisibility());
        assertEquals("A fading bell", s.dialogText(R.id.description_text));
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Artist - Song", s.dialogText(R.id.title_text));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Status: online" + separator + "Listeners: 3 (2 unique)"));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfoAndIsNotAskedAgain() {
        assertTrue(s.contextItem(4, 6));
        assertEquals("Radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadHtml);
        s.closeDialog();

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        assertEquals("Radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theLookingUpDialogWithoutATrackToastsThatThereIsNoInfo() {
        // as when the system restores it after the lookup ended
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        assertTrue(s.contextItem(4, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        s.clickRow(1);
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        List<ByteArrayOutputStream> files = s.allowSounds();
        assertFalse(s.contextItem(1, 1));
        ReflectionHelpers.setField(screen, "ringtoneEnabled", true);
        ReflectionHelpers.setField(screen, "notificationEnabled", true);
        ReflectionHelpers.setField(screen, "alarmEnabled", true);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(s.contextItem(1, group));
            assertEquals(Uri.parse("content://media/external/audio/media/" + group),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            assertEquals(8044, files.get(group - 1).size());
        }

        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void asksForTheSettingsAndStorageItLacksThenSetsTheSound() {
        s.allowSounds();
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        ReflectionHelpers.setField(screen, "alarmEnabled", true);
        assertTrue(s.contextItem(0, 3));
        ((AlertDialog) s.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        s.settle();
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/ep1.mp3", "ID3 episode one");
        assertFalse(s.contextItem(4, 12));
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        String uri = "http://media.example.com/ep1.mp3";
        assertTrue(cache.isCached(uri));
        assertEquals(15, new File(cache.getLocalPath(uri)).length());
    }
}
