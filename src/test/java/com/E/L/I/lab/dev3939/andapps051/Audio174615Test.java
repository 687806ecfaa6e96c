/*
 * Drives the Audio174615 screen under Robolectric through a shared ScreenTestSupport, checking its
 * track list, controls, modes, track info dialogs, sharing, sound setting and the download cache.
 * Each test first calls open, which serves an M3U body at the shows path before the screen starts,
 * so the two entries expanded from that M3U are expected between the shipped tracks and the
 * stream. tearDown closes the support after every test so no served path, service or screen
 * carries into the next one.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio174615Test {
    private static final String ASSETS = "Audio174615/playlist_549618_57219_174615/";
    private static final String SHOW = "http://media.example.com/audio174615/show1.mp3";
    /**
     * Two EXTINF entries with duration -1; the text after each comma becomes a row title, and SHOW
     * is the uri checked after clicking row 2.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Show one\n" + SHOW + "\n"
            + "#EXTINF:-1,Show two\nhttp://media.example.com/audio174615/show2.mp3\n";
    /**
     * The M3U's shows sit between the shipped tracks and the stream, so expansion keeps the
     * playlist's place in the list.
     */
    private static final List<String> TITLES = Arrays.asList("Ping", "Drone", "Show one", "Show two", "Night radio");
    private final ScreenTestSupport s = new ScreenTestSupport();
    private Audio174615 screen;

    @After
    public void tearDown() {
        s.close();
    }

    private void open() {
        // Must be served before the screen opens, because the expanded titles asserted right after
        // opening come from this body.
        s.serve("/audio174615/shows.m3u", M3U);
        screen = s.open(Audio174615.class);
    }

    @Test
    public void opensFromHomeWithItsExpandedTracksAndPlaysTheFirst() {
        open();
        assertEquals(TITLES, s.rowTitles());
        assertTrue(s.audio().isPlaying());
        assertEquals("Ping", s.text(R.id.track_title));
        assertEquals("1:00", s.text(R.id.time_total));
    }

    @Test
    public void reopenedItLoadsTheListItSavedWithoutFetching() {
        open();
        // An empty body cannot expand to two shows, so getting the same five titles after
        // reopening shows the list came from what the first screen saved, not from a fetch.
        s.serve("/audio174615/shows.m3u", "");
        s.reopen(Audio174615.class);
        assertEquals(TITLES, s.rowTitles());
        assertEquals("Ping", s.text(R.id.track_title));
    }

    @Test
    public void playerControlsDriveTheService() {
        open();
        // The first and second titles are what the controls move between; row 2 must then play the
        // expanded show's own uri.
        s.playerControls("Ping", "Drone");
        s.clickRow(2);
        assertEquals("Show one", s.text(R.id.track_title));
        assertEquals(SHOW, s.audio().getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatSetTheModes() {
        open();
        s.shuffleAndRepeatButtons();
        // The menu items run after the buttons, so the mode they leave in the service is the one
        // asserted.
        s.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, s.audio().getShuffleMode());
        s.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        // menu returns true because the item is handled, even though with nothing current the
        // screen only shows a toast.
        assertTrue(s.menu(R.id.goto_current_track));
        assertEquals("No current track", s.toast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsItWhenThatFails() {
        open();
        // An empty body fails the refresh and the five titles must stay; the next body adds a
        // third show, which lands after the others and before the stream.
        s.serve("/audio174615/shows.m3u", "");
        assertEquals(TITLES, s.refresh());
        s.serve("/audio174615/shows.m3u", M3U + "#EXTINF:-1,Show three\nhttp://media.example.com/audio174615/show3.mp3\n");
        assertEquals(Arrays.asList("Ping", "Drone", "Show one", "Show two", "Show three", "Night radio"), s.refresh());
    }

    @Test
    public void trackInfoOfAShippedTrackShowsItsTags() {
        // Tags are registered before open; no album is given, so that row is hidden while the
        // description comes from the item itself.
        s.assetMetadata(ASSETS + "drone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hummers");
        s.assetMetadata(ASSETS + "drone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        assertEquals("Drone", s.trackInfo(1));
        assertEquals("The Hummers", s.dialogText(R.id.artist_text));
        assertEquals("1999", s.dialogText(R.id.year_text));
        assertFalse(s.dialogShows(R.id.album_text));
        assertEquals("A low steady drone", s.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        // The stream's status page; the title gains the current song and the status text fills its
        // own row instead of the tag rows.
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        open();
        assertEquals("Night radio" + ScreenTestSupport.SONG, s.trackInfo(4));
        assertEquals(ScreenTestSupport.STATUS_TEXT, s.dialogText(R.id.shoutcast_text));
        assertFalse(s.dialogShows(R.id.artist_text));
    }

    @Test
    public void trackInfoThatCannotBeHadFallsBackOrSaysSo() {
        open();
        // the stream's server has no status page: it is not asked again
        assertEquals("Night radio", s.trackInfo(4));
        assertFalse(s.dialogShows(R.id.shoutcast_text));
        // Serving the page now changes nothing, which shows the earlier failure was remembered for
        // this stream.
        s.serve("/7.html", ScreenTestSupport.STATUS_PAGE);
        assertEquals("Night radio", s.trackInfo(4));
        // an asset that can't be opened shows the item's own title and description
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).folder = "missing";
        assertEquals("Ping", s.trackInfo(0));
        assertEquals("A fading high ping", s.dialogText(R.id.description_text));
        // a progress dialog without a track (as restored after recreation) gives up
        screen.showDialog(3);
        // Lets the dialog's work finish so the toast can be read.
        s.settle();
        assertEquals("Unable to get track info", s.toast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        // A shipped track shares only its title, a remote show adds its uri, and the menu share
        // uses the playing track, Ping.
        assertEquals("Listening to Drone", s.share(1));
        assertEquals("Listening to Show one " + SHOW, s.share(2));
        s.menu(R.id.share);
        assertEquals("Listening to Ping", s.sentText());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // Sounds are allowed before open, and the three named switches are enabled before any
        // sound item is used.
        s.allowSounds();
        open();
        s.enable("ringtoneAllowed", "notificationAllowed", "alarmAllowed");
        for (int group = 1; group <= 3; group++) {
            // Every group must write the exact bytes of ping.wav.
            assertArrayEquals(s.asset(ASSETS + "ping.wav"), s.setSound(0, group));
        }
        // Row 4 is the stream: the item is handled but only answers with a toast.
        assertTrue(s.contextItem(4, 3));
        assertEquals("A live stream can't be set as alarm sound", s.toast());
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        s.serve("/audio174615/show1.mp3", "show one");
        open();
        // None of these three items is handled on the stream row, so each returns false.
        assertFalse(s.contextItem(4, 11) || s.contextItem(4, 12) || s.contextItem(4, 19));
        // The body served for SHOW is what must end up cached for it.
        assertEquals("show one", s.download(2, SHOW));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() {
        s.serve("/audio174615/show1.mp3", "show one");
        open();
        // The cached body is returned once the track has been stored and played.
        assertEquals("show one", s.downloadAndPlay(2, SHOW));
    }

    @Test
    public void deleteDownloadTakesTheTrackOutOfTheCache() {
        s.serve("/audio174615/show1.mp3", "show one");
        open();
        // SHOW's body is served so the cache has content for it; all checks are inside
        // deleteDownload.
        s.deleteDownload(2, SHOW);
    }
}
