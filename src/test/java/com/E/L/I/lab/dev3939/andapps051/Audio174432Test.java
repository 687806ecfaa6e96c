package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio174432Test {
    private static final String ASSETS = "Audio174432/playlist_549618_57219_174432/";
    private static final String EPISODE = "http://media.example.com/audio174432/ep1.mp3";
    private static final String PLS = "[playlist]\nFile1=" + EPISODE + "\nTitle1=Episode one\n"
            + "File2=http://media.example.com/audio174432/ep2.mp3\nTitle2=Episode two\nNumberOfEntries=2\n";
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
        assertEquals(Arrays.asList("Bell", "Hum", "Episode one", "Episode two", "Station"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void reopenedItLoadsTheListItSavedWithoutFetching() {
        open();
        s.controller().pause().stop().destroy();
        s.serve("/audio174432/episodes.pls", "");
        s.open(Audio174432.class);
        assertEquals(Arrays.asList("Bell", "Hum", "Episode one", "Episode two", "Station"), s.rowTitles());
        assertEquals("Bell", s.text(R.id.track_title));
    }

    @Test
    public void playerControlsDriveTheService() {
        open();
        s.click(R.id.pause);
        assertTrue(s.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.play);
        assertTrue(s.audio().isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        s.click(R.id.next);
        assertEquals("Hum", s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals("Bell", s.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        s.settle();
        assertEquals(30, s.audio().getPosition() / 1000);
        assertEquals("0:30", s.text(R.id.time_current));
        s.clickRow(2);
        assertEquals("Episode one", s.text(R.id.track_title));
        assertEquals(EPISODE, s.audio().getCurrentItem().uri);
        s.menu(R.id.stop);
        assertTrue(s.audio().isStopped());
        assertEquals("", s.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes() {
        open();
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", s.toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        s.click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            assertEquals(toasts[i], s.toast());
            assertEquals(modes[i], s.audio().getRepeatMode());
        }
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
        s.serve("/audio174432/episodes.pls", "");
        s.menu(R.id.refresh);
        assertEquals(5, s.rowTitles().size());
        assertNull(s.menuItem(R.id.refresh).getActionView());
        s.serve("/audio174432/episodes.pls", PLS + "File3=http://media.example.com/audio174432/ep3.mp3\nTitle3=Episode three\n");
        s.menu(R.id.refresh);
        assertEquals(Arrays.asList("Bell", "Hum", "Episode one", "Episode two", "Episode three", "Station"), s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTags() {
        s.assetMetadata(ASSETS + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(ASSETS + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open();
        assertTrue(s.contextItem(0, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A high bell tone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        open();
        assertTrue(s.contextItem(4, 6));
        assertEquals("Station\n\nArtist - Song", s.dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                s.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() {
        open();
        assertTrue(s.contextItem(4, 6));
        assertEquals("Station", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        assertEquals("Station", s.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoWithNothingToFetchSaysSo() {
        open();
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        assertTrue(s.contextItem(1, 4));
        assertEquals("Listening to Hum", sent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(s.contextItem(2, 4));
        assertEquals("Listening to Episode one " + EPISODE, sent().getStringExtra(Intent.EXTRA_TEXT));
        s.menu(R.id.share);
        assertEquals("Listening to Bell", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Intent sent() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        List<ByteArrayOutputStream> files = s.allowSounds();
        open();
        for (String flag : new String[]{"canSetRingtone", "canSetNotificationSound", "canSetAlarmSound"}) {
            ReflectionHelpers.setField(screen, flag, true);
        }
        byte[] bell;
        try (InputStream in = screen.getAssets().open(ASSETS + "bell.wav")) {
            bell = new byte[in.available()];
            in.read(bell);
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertTrue(s.contextItem(0, i + 1));
            assertArrayEquals(bell, files.get(i).toByteArray());
            assertEquals(Uri.parse("content://media/external/audio/media/" + (i + 1)),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        assertTrue(s.contextItem(4, 2));
        assertEquals("A live stream can't be set as notification sound", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/audio174432/ep1.mp3", "episode one");
        open();
        assertFalse(s.contextItem(4, 12));
        assertTrue(s.contextItem(2, 12));
        AudioCacheService cache = s.service(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE));
        assertEquals(11, new File(cache.getLocalPath(EPISODE)).length());
    }
}
