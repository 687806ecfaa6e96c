package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Audio531850 opened from the home screen, its jobs run against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio531850Test {
    private static final String FOLDER = "Audio531850/playlist_549618_57219_531850/";
    private static final String EPISODE = "http://media.example.com/ep1.wav";
    private static final String EPISODES = "[playlist]\nFile1=" + EPISODE + "\nTitle1=Episode 1\nNumberOfEntries=1\n";
    private final ScreenTestSupport s = new ScreenTestSupport();

    @After
    public void tearDown() {
        s.close();
    }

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
        Audio531850 screen = open();
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        s.click(R.id.next);
        assertEquals("Pulse", s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals("Bell", s.text(R.id.track_title));
        s.clickRow(2);
        assertEquals(EPISODE, s.audio().getCurrentItem().uri);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        s.settle();
        assertEquals(30, s.audio().getPosition() / 1000);
        assertEquals("0:30", s.text(R.id.time_current));
        assertTrue(s.menu(R.id.stop));
        assertTrue(s.audio().isStopped());
        assertEquals("0:00", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        open();
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            assertEquals(toasts[i], s.toast());
            assertEquals(modes[i], s.audio().getRepeatMode());
        }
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
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=1", "File2=" + EPISODE.replace('1', '2') + "\nTitle2=Episode 2"));
        assertTrue(s.menu(R.id.refresh));
        assertEquals(Arrays.asList("Bell", "Pulse", "Episode 1", "Episode 2", "Night radio"), s.rowTitles());
        assertEquals(5, s.audio().getPlaylist().size());
        assertNull(s.menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAShippedTrack() {
        open();
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertTrue(s.contextItem(0, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("Tones", s.dialogText(R.id.album_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertEquals("A fading bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() {
        open();
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(3, 6));
        String nl = System.getProperty("line.separator");
        assertEquals("Night radio" + nl + nl + "Artist - Song", s.dialogText(R.id.title_text));
        assertEquals("Status: online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", s.dialogText(R.id.shoutcast_text));
    }

    /** A stream without a status page shows its own title and is not asked again; no track: a toast. */
    @Test
    public void trackInfoThatCannotBeHad() {
        Audio531850 screen = open();
        assertTrue(s.contextItem(3, 6));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        screen.removeDialog(Audio531850.DIALOG_TRACK_INFO); // Robolectric prepares it only when made
        assertTrue(s.contextItem(3, 6));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        screen.showDialog(Audio531850.DIALOG_GETTING_TRACK_INFO);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio531850 screen = open();
        ReflectionHelpers.setField(screen, "shareMenuEnabled", true);
        assertTrue(s.contextItem(2, 4));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 1 " + EPISODE, send.getStringExtra(Intent.EXTRA_TEXT));
        ReflectionHelpers.setField(screen, "shareActionVisible", true);
        screen.supportInvalidateOptionsMenu();
        s.settle();
        assertNotNull(s.menuItem(R.id.share));
        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setRingtoneNotificationAndAlarmSound() {
        Audio531850 screen = open();
        List<ByteArrayOutputStream> files = s.allowSounds();
        for (String flag : new String[] {"ringtoneMenuEnabled", "notificationMenuEnabled", "alarmMenuEnabled"}) {
            ReflectionHelpers.setField(screen, flag, true);
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(s.contextItem(group % 2, group));
            assertEquals(Uri.parse("content://media/external/audio/media/" + group),
                    RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[group - 1]));
            assertEquals(8044, files.get(group - 1).size());
        }
        assertTrue(s.contextItem(3, 1));
        assertEquals("A live stream can't be set as ringtone", s.toast());
    }

    @Test
    public void downloadATrackIntoTheCache() {
        open();
        s.serve("/ep1.wav", "RIFF episode");
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE));
        assertEquals(12, new File(cache.getLocalPath(EPISODE)).length());
        assertFalse(s.contextItem(3, 12));
    }
}
