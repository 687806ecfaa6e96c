/*
 * Serves an M3U file from a local HTTP server, calls a manager's onHandleIntent on the test
 * thread, and checks the last local broadcast together with the manager's static current playlist.
 * The receiver listens for the result broadcasts of all nine managers, because run() builds any
 * manager by class name and reports its broadcasts as text lines. The managers keep their
 * playlists in static state that every test shares, so tearDown clears each one through its
 * setter. The slow flag and the two latches let one test hold a request open while CANCEL arrives.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Drives Audio104405_PlaylistManager with the intents Audio104405 sends; the remote playlist in
 * its track arrays is served here, through a proxy setting that points their hosts at 127.0.0.1.
 * Cases of the load and expand code that every manager repeats run over all nine managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Replacing 104405 in this prefix with another screen's number gives that manager's actions
     * and broadcasts; the extras prefix has no screen number and is shared by all managers.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps051.Audio104405.PlaylistManager.";
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps051.PlaylistManager.extra.";
    /**
     * Expected track URIs start with this host: the M3U's relative ep1.mp3 comes back under it, as
     * does the absolute ep2.mp3.
     */
    private static final String HOST = "http://media.example.com/";
    /** Every screen's manager, each with its own copy of the jobs, and its playlist setter. */
    private static final Map<String, Consumer<Playlist>> MANAGERS = new LinkedHashMap<String, Consumer<Playlist>>();
    static {
        MANAGERS.put("104405", Audio104405_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("104415", Audio104415_PlaylistManager::setCurrentPlaylist);
        // This manager's setter is named setLoadedPlaylist; tearDown and
        // expandAfterCancelReportsOnlyTheCancel reach every setter only through this map.
        MANAGERS.put("105502", Audio105502_PlaylistManager::setLoadedPlaylist);
        MANAGERS.put("105775", Audio105775_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("106110", Audio106110_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("174432", Audio174432_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("174615", Audio174615_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("531217", Audio531217_PlaylistManager::setCurrentPlaylist);
        MANAGERS.put("531850", Audio531850_PlaylistManager::setCurrentPlaylist);
    }

    private final Map<String, String> served = new HashMap<String, String>();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * requested opens once the server has received the slow request, and release lets the server
     * answer it. Each latch counts down only once, so a test can hold at most one slow request.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The server's thread reads this flag, so volatile makes the test thread's write visible to
     * it.
     */
    private volatile boolean slow;
    private HttpServer server;
    private Context context;
    private Audio104405_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The playlist has one relative entry with an EXTINF title and one absolute entry without
        // one.
        served.put("/podcast.m3u", "#EXTM3U\n#EXTINF:120,Episode One\nep1.mp3\n" + HOST + "ep2.mp3\n");
        server = LoopbackProxy.create();
        server.createContext("/", exchange -> {
            // In slow mode the handler signals the test, then waits up to 10 s for release before
            // answering, which keeps the manager's fetch open.
            if (slow) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // An unknown path gets a 404. For HttpServer, a length of -1 means no body, whereas 0
            // would mean a chunked body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String screen : MANAGERS.keySet()) {
                // Adds one action per result name per screen: 5 names times 9 screens gives 45
                // actions.
                filter.addAction(PREFIX.replace("104405", screen) + "broadcast." + name);
            }
        }
        // Broadcasts that carry CATEGORY_DEFAULT now match as well; broadcasts without a category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs, so no worker thread takes intents; the tests call onHandleIntent on
        // the test thread instead.
        manager = Robolectric.buildService(Audio104405_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LoopbackProxy.stop(server);
        for (Consumer<Playlist> setter : MANAGERS.values()) {
            // Clears each manager's static playlist, so the next test starts with none.
            setter.accept(null);
        }
    }

    /** What Audio104405.expandPlaylist sends, after handing the manager its base playlist. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
        base.folder = "Audio104405/playlist_549618_57219_104405";
        base.id = "com.E.L.I.lab.dev3939.andapps051.Audio104405";
        // The manager expands the playlist it already holds, so the base with its folder and id is
        // set before the EXPAND intent is built and handled.
        Audio104405_PlaylistManager.setCurrentPlaylist(base.build());
        return new Intent(PREFIX + "action.EXPAND", null, context, Audio104405_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio104405_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio104405_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio104405_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio104405_track_types);
    }

    private Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, context, Audio104405_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Handles the intent as the manager's worker does and returns the last broadcast. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // list is read; with no broadcast, get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Sends the actions, each with the file name, to a new instance of the screen's manager: CANCEL
     * to onStartCommand, the others to onHandleIntent as its worker does. Returns the broadcasts as
     * "name status" lines.
     */
    private String run(String screen, String fileName, String... actions) throws Exception {
        String prefix = PREFIX.replace("104405", screen);
        // Swaps the screen number into this class's name; for example, Audio104405_PlaylistManager
        // becomes Audio105502_PlaylistManager.
        IntentService manager = Robolectric.buildService(Class.forName(Audio104405_PlaylistManager.class.getName()
                .replace("104405", screen)).asSubclass(IntentService.class)).create().get();
        // onHandleIntent is protected in IntentService, so it is called through the base class's
        // declaration by reflection on the subclass instance.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        broadcasts.clear();
        for (String action : actions) {
            Intent intent = new Intent(prefix + "action." + action, null, context, manager.getClass())
                    .putExtra(EXTRA + "FILENAME", fileName);
            // CANCEL goes through onStartCommand, the path that cancelStopsARunningExpansion shows
            // works while a job runs; every other action goes straight to onHandleIntent.
            if ("CANCEL".equals(action)) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                onHandleIntent.invoke(manager, intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // Strips the screen's prefix, so each line reads like "broadcast.ERROR
            // CANCELLED_EXPANDING"; a missing status prints as null.
            sent.append(broadcast.getAction().substring(prefix.length())).append(' ')
                    .append(broadcast.getStringExtra(EXTRA + "STATUS")).append('\n');
        }
        return sent.toString();
    }

    private static void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        // A null status skips the status check, for results that are checked by name only.
        if (status != null) {
            assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFetchesM3uIntoTracks() {
        // Precondition: the 104405 track arrays contain an entry that Playlist counts as
        // expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio104405_track_types, R.array.Audio104405_track_files));
        assertBroadcast("PLAYLIST_EXPANDED", null, handle(expandIntent()));
        Playlist playlist = Audio104405_PlaylistManager.getCurrentPlaylist();
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.uri + "|" + item.title + "|" + item.type);
        }
        // The asset and stream entries are kept as they are, and the M3U entry is replaced by its
        // two episodes, which gives five tracks in array order.
        assertEquals(Arrays.asList("intro.wav|Intro|ASSET", "chime.wav|Chime|ASSET", HOST + "ep1.mp3|Episode One|REMOTE",
                HOST + "ep2.mp3|Podcast|REMOTE", "http://radio.example.com:8000/live|Live radio|STREAM"), tracks);
        // Expansion keeps the folder of the base playlist that expandIntent set.
        assertEquals("Audio104405/playlist_549618_57219_104405", playlist.folder);
    }

    @Test
    public void saveThenLoadHonoursMaxAge() throws Exception {
        handle(expandIntent());
        Playlist saved = Audio104405_PlaylistManager.getCurrentPlaylist();
        // A non-zero index shows that the saved file keeps the current position.
        saved.setCurrentIndex(2);
        assertBroadcast("PLAYLIST_SAVED", null, handle(intent("SAVE", "list.json")));

        // A maximum age of one day (86400000 ms) accepts the file that was just written.
        Intent fresh = intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertBroadcast("PLAYLIST_LOADED", null, handle(fresh));
        Playlist loaded = Audio104405_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object, but matches() and the fields checked below show it
        // holds the same content.
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(StreamType.STREAM, loaded.getItem(4).type);

        // Sleeping 5 ms makes the file at least that old, so a 1 ms limit finds it STALE.
        Thread.sleep(5);
        Intent stale = intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(stale));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The slow server holds the M3U request. The expansion runs on its own thread, and the
        // test waits until the request arrives, so CANCEL lands in the middle of the fetch.
        slow = true;
        Intent expand = expandIntent();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Audio104405_PlaylistManager.class), 0, 2);
        // The request is released only after CANCEL, so the manager sees the cancel once its fetch
        // returns.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", broadcasts.get(broadcasts.size() - 1));
        // After a cancelled expansion the current playlist is left with no tracks.
        assertEquals(0, Audio104405_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void failuresAreReported() {
        // A file that was never saved is reported as NOT_FOUND, even with a maximum age of 0.
        Intent missing = intent("LOAD", "missing.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(missing));
        // Without this path the server answers 404, which the expansion reports as
        // ERROR_EXPANDING.
        served.remove("/podcast.m3u");
        assertBroadcast("ERROR", "ERROR_EXPANDING", handle(expandIntent()));
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistReportsErrorLoading() throws Exception {
        // Writes a file into the app's private files whose content is not a playlist, so each
        // manager finds it but fails to read it.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String screen : MANAGERS.keySet()) {
            // The screen number is the assertion message, so a failure names the manager.
            assertEquals(screen, "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING\n", run(screen, "bad.json", "LOAD"));
        }
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
        for (String screen : MANAGERS.keySet()) {
            // Each manager gets a base playlist first so that EXPAND has one to work on; a CANCEL
            // sent just before must leave only the cancel broadcast.
            MANAGERS.get(screen).accept(new Playlist.PlaylistExpander("id", "folder").build());
            assertEquals(screen, "broadcast.ERROR CANCELLED_EXPANDING\n", run(screen, "list.json", "CANCEL", "EXPAND"));
        }
    }

    /** AudioServiceTest covers OFF, ALL_TRACKS and an ended track with ONE_TRACK. */
    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        // Builds three asset tracks; the title and description arrays are empty.
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(new String[] {"a", "b", "c"},
                new String[0], new String[0], new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        // With ONE_TRACK, a manual advance from the last track and a previous from the first both
        // return false, so neither wraps around.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        // After shuffle(), previous() returns false, which shows the current track comes first in
        // the shuffled order.
        playlist.shuffle();
        assertFalse(playlist.previous());
        HashSet<Integer> played = new HashSet<Integer>(Arrays.asList(playlist.getCurrentIndex()));
        // Advancing until it returns false collects each index it visits; three distinct indexes
        // show the shuffled order covers every track.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
    }
}
