package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Audio105775's jobs, each run on the screen as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio105775Test {
    private static final String FOLDER = "Audio105775/playlist_549618_57219_105775/";
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode 1\n"
            + "File2=http://media.example.com/ep2.mp3\nNumberOfEntries=2\n";
    private static final int INFO = 6;

    private final ScreenTestSupport s = new ScreenTestSupport();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        s.close();
    }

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
        Audio105775 screen = open();
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.next);
        assertEquals("Steps", s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals("Bell", s.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
        assertEquals(30, s.audio().getPosition() / 1000);
        assertEquals("0:30", s.text(R.id.time_current));

        s.menu(R.id.stop);
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
        assertEquals("0:00", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndStay() {
        open();
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", s.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, s.audio().getRepeatMode());
        s.menu(R.id.repeat_mode_single);

        // the choices are kept: the next expansion of the playlist takes them
        s.menu(R.id.refresh);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", s.toast());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() {
        open();
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=2", "File3=http://media.example.com/ep3.mp3\nTitle3=Episode 3"));
        s.menu(R.id.refresh);
        assertEquals(Arrays.asList("Bell", "Steps", "Episode 1", "Episodes", "Episode 3", "Night radio"), s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());

        // a failed expansion keeps the list and ends the spinner too
        s.serve("/episodes.pls", null);
        s.menu(R.id.refresh);
        assertEquals(6, s.rowTitles().size());
        assertNull(s.menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTags() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        assertTrue(s.contextItem(0, INFO));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A fading bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        open();
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, INFO));
        assertEquals("Night radio\n\nArtist - Song", s.dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                s.dialogText(R.id.shoutcast_text));
        assertEquals("The station's live stream", s.dialogText(R.id.description_text));
    }

    @Test
    public void aStreamServerWithoutStatusPageShowsTheItemAndIsNotAskedAgain() {
        open();
        assertTrue(s.contextItem(4, INFO));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());

        s.closeDialog();
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, INFO));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        assertEquals("The station's live stream", s.dialogText(R.id.description_text));
    }

    @Test
    public void aProgressDialogRestoredWithNothingToFetchSaysThereIsNoInfo() {
        Audio105775 screen = open();
        Bundle saved = new Bundle();
        s.controller().saveInstanceState(saved);
        // Android brings back the progress dialog that was up when the screen was saved; the info
        // had meanwhile gone to the old screen, so no item is pending
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        saved.putBundle("android:savedDialogs", dialogs);
        ActivityController<Audio105775> restored = Robolectric.buildActivity(Audio105775.class, screen.getIntent()).setup(saved);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
        restored.pause().stop().destroy();
    }

    @Test
    public void shareSendsTheTrack() {
        Audio105775 screen = open();
        ReflectionHelpers.setField(screen, "shareEnabled", true);
        assertTrue(s.contextItem(2, 4));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 1 http://media.example.com/ep1.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // the menu's share item tells what is playing
        ReflectionHelpers.setField(screen, "showShareAsAction", true);
        screen.invalidateOptionsMenu();
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception {
        Audio105775 screen = open();
        for (String flag : new String[]{"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}) {
            ReflectionHelpers.setField(screen, flag, true);
        }
        List<ByteArrayOutputStream> files = s.allowSounds();
        assertTrue(s.contextItem(0, 1));
        assertTrue(s.contextItem(1, 2));
        assertTrue(s.contextItem(0, 3));
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        assertEquals("content://media/external/audio/media/2",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertEquals("content://media/external/audio/media/3",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
        assertEquals(8044, files.get(1).size());

        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void aSoundWaitsForTheSettingsAccessTheUserGives() {
        Audio105775 screen = open();
        ReflectionHelpers.setField(screen, "notificationEnabled", true);
        s.allowSounds();
        settingsAccess(AppOpsManager.MODE_ERRORED);
        assertTrue(s.contextItem(1, 2));
        ((AlertDialog) s.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        settingsAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        s.settle();
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    private void settingsAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void downloadCachesARemoteTrack() throws Exception {
        open();
        s.serve("/ep1.mp3", "episode one");
        assertFalse(s.contextItem(0, 12));
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        assertTrue(cache.isCached("http://media.example.com/ep1.mp3"));
        File file = new File(cache.getLocalPath("http://media.example.com/ep1.mp3"));
        assertArrayEquals("episode one".getBytes("UTF-8"), java.nio.file.Files.readAllBytes(file.toPath()));
    }
}
