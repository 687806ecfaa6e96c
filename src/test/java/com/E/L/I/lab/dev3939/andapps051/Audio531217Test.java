package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio531217Test {
    private static final String FOLDER = "Audio531217/playlist_549618_57219_531217/";
    private static final String EPISODES = "[playlist]\nFile1=http://media.example.com/ep1.mp3\nTitle1=Episode one\n"
            + "File2=http://media.example.com/ep2.mp3\nTitle2=Episode two\nNumberOfEntries=2\n";
    private static final String STREAM = "http://radio.example.com:8000/stream";
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio531217 screen;

    @Before
    public void setUp() {
        s.serve("/episodes.pls", EPISODES);
        screen = s.open(Audio531217.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Bell", "Tick", "Episode one", "Episode two", "Night radio"), s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Bell", s.text(R.id.track_title));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksShowingTimeAndTitle() {
        s.clickRow(1);
        assertEquals("Tick", s.text(R.id.track_title));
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
        assertEquals("Episode one", s.text(R.id.track_title));
        s.click(R.id.prev);
        assertEquals("Tick", s.text(R.id.track_title));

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
        s.open(Audio531217.class);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, s.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio().getRepeatMode());
    }

    @Test
    public void goToTheCurrentTrackSaysThereIsNone() {
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshFetchesThePlaylistAgainAndAFailedOneEndsItsProgress() {
        s.serve("/episodes.pls", EPISODES.replace("NumberOfEntries=2", "File3=http://media.example.com/ep3.mp3\n"
                + "Title3=Episode three\nNumberOfEntries=3"));
        assertTrue(s.menu(R.id.refresh));
        assertEquals(Arrays.asList("Bell", "Tick", "Episode one", "Episode two", "Episode three", "Night radio"),
                s.rowTitles());
        assertNull(s.menuItem(R.id.refresh).getActionView());

        s.serve("/episodes.pls", null);
        assertTrue(s.menu(R.id.refresh));
        assertNull(s.menuItem(R.id.refresh).getActionView());
        assertEquals(6, s.rowTitles().size());
    }

    @Test
    public void showsTrackInfoOfAShippedTrackAndOfALiveStream() {
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        s.assetMetadata(FOLDER + "bell.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertTrue(s.contextItem(0, 6));
        assertEquals("Bell", s.dialogText(R.id.title_text));
        assertEquals("The Ringers", s.dialogText(R.id.artist_text));
        assertEquals("2001", s.dialogText(R.id.year_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A single bell tone", s.dialogText(R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);

        s.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
        assertTrue(s.contextItem(4, 6));
        String separator = System.getProperty("line.separator");
        assertEquals("Night radio" + separator + separator + "Artist - Song", s.dialogText(R.id.title_text));
        assertTrue(s.dialogText(R.id.shoutcast_text).startsWith("Status: online" + separator + "Listeners: 3 (2 unique)"));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void withoutInfoShowsTheTrackAloneOrSaysSo() {
        // the stream serves no status page: its own info, and it is not asked again
        assertTrue(s.contextItem(4, 6));
        assertEquals("Night radio", s.dialogText(R.id.title_text));
        assertEquals(View.GONE, s.dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(STREAM, screen.lastBadHtml);
        screen.removeDialog(2);

        // a shipped track that cannot be opened
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).folder = "missing";
        assertTrue(s.contextItem(1, 6));
        assertEquals("Tick", s.dialogText(R.id.title_text));
        assertEquals("A short square-wave tick", s.dialogText(R.id.description_text));

        // a progress dialog brought back with no track left to read
        screen.showDialog(3);
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrack() {
        assertFalse(s.contextItem(4, 4));
        ReflectionHelpers.setField(screen, "canShare", true);
        assertTrue(s.contextItem(4, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(s.menu(R.id.share));
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        List<ByteArrayOutputStream> files = s.allowSounds();
        assertFalse(s.contextItem(0, 1));
        ReflectionHelpers.setField(screen, "canSetRingtone", true);
        ReflectionHelpers.setField(screen, "canSetNotification", true);
        ReflectionHelpers.setField(screen, "canSetAlarm", true);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(s.contextItem(0, group));
            assertEquals(Uri.parse("content://media/external/audio/media/" + group),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            assertEquals(8044, files.get(group - 1).size());
        }

        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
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
