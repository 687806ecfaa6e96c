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
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio105502Test {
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
        // the harness resets managers through setCurrentPlaylist; this one's slot is setLoadedPlaylist
        Map<Class<?>, ?> services = ReflectionHelpers.getField(s, "services");
        services.remove(Audio105502_PlaylistManager.class);
        Audio105502_PlaylistManager.setLoadedPlaylist(null);
        s.close();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Bell", "Pulse", "Lecture one", "Lectures", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void playerControlsDriveTheService() {
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.next);
        assertEquals("Pulse", s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals("Bell", s.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
        assertEquals("0:30", s.text(R.id.time_current));
        s.menu(R.id.stop);
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
        assertEquals("0:00", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndAreKept() {
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", s.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
        s.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, s.audio().getRepeatMode());
        s.menu(R.id.shuffle_mode_on);
        s.controller().recreate();
        s.settle();
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        s.menu(R.id.goto_current_track);
        assertEquals("No current track", s.toast());
        s.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(s.contextItem(2, 4));
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Lecture one http://media.example.com/one.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        s.serve("/lectures.pls", LECTURES + "Title2=Lecture two\n");
        assertTrue(screen.onOptionsItemSelected(s.menuItem(R.id.refresh)));
        assertTrue(s.menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
        s.settle();
        assertEquals(Arrays.asList("Bell", "Pulse", "Lecture one", "Lecture two", "Night radio"), s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());
        // a failed expansion keeps the list and stops the spinner
        s.serve("/lectures.pls", "not a playlist");
        assertTrue(s.menu(R.id.refresh));
        assertEquals(5, s.rowTitles().size());
        assertNull(s.menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAShippedTrackAndOfTheLiveStream() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertTrue(s.contextItem(0, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("Tone Maker", s.dialogText(R.id.artist_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A single fading bell tone", s.dialogText(R.id.description_text));
        s.closeDialog();
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        assertEquals("Night radio\n\nArtist - Song", s.dialogText(R.id.title_text));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Status: online\nListeners: 3 (2 unique)\n"));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoWhenNoneCanBeHad() {
        // the stream's server has no status page: the dialog shows the item, and it is not asked again
        assertTrue(s.contextItem(4, 6));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        s.closeDialog();
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        s.closeDialog();
        // a shipped track whose file cannot be opened: its own title and description
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "gone.wav";
        assertTrue(s.contextItem(1, 6));
        assertEquals("Pulse", s.dialogText(R.id.title_text));
        assertEquals("A low steady pulse", s.dialogText(R.id.description_text));
        s.closeDialog();
        // the looking-up dialog with no track to look up
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        List<ByteArrayOutputStream> files = s.allowSounds();
        for (String flag : new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}) {
            ReflectionHelpers.setField(screen, flag, true);
        }
        // without the write-settings grant the user is sent to the settings screen first
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(s.contextItem(0, 1));
        ((android.support.v7.app.AlertDialog) s.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        s.settle();
        assertTrue(s.contextItem(1, 2));
        assertTrue(s.contextItem(0, 3));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] tracks = {"bell.wav", "pulse.wav", "bell.wav"};
        for (int i = 0; i < 3; i++) {
            assertEquals(Uri.parse("content://media/external/audio/media/" + (i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            assertArrayEquals(asset(tracks[i]), files.get(i).toByteArray());
        }
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
        // no telephony: no ringtone item
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(s.contextItem(0, 1));
    }

    private void writeSettings(int mode) {
        screen.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = screen.getAssets().open(FOLDER + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        s.serve("/one.wav", "RIFF lecture one");
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        assertTrue(cache.isCached("http://media.example.com/one.wav"));
        assertEquals("RIFF lecture one", new String(Files.readAllBytes(Paths.get(cache.getLocalPath("http://media.example.com/one.wav")))));
        assertFalse(s.contextItem(4, 12));  // a live stream cannot be downloaded
    }
}
