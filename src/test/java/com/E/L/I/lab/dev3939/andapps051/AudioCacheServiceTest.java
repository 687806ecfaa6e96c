/*
 * Tests AudioCacheService directly against a local HTTP server that answers every path with the
 * same short track, typed text/html for .html paths and audio/mpeg otherwise. setUp registers a
 * receiver for all of the service's local broadcasts, recording each as the action's last segment
 * plus any status extra, then binds the service and switches it to audio_cache.dat. The service
 * hands work to FileDownloader, AudioCacheLoader and AudioCacheSaver by starting them;
 * runStartedServices takes each started intent and runs it synchronously, so tests call it after
 * every request before asserting. tearDown clears both cache file registrations so the next test
 * has no map in memory.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final byte[] TRACK = "ID3 a short track".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds entries such as DOWNLOADED or STATUS_CHANGE PLAYING, checked with contains.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATUS");
            // replaceAll keeps only the text after the action's last dot; a status extra, when
            // present, follows after a space.
            broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (null == status ? "" : " " + status));
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is exactly TRACK's, so a finished download holds those bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Runs AsyncTask work inline on the calling thread, so service work is done before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_STATUS_CHANGE})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // the local broadcast manager outlives the test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Dropping both registrations makes a later service load its map from file instead of
        // reusing one in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    /** Binds the cache service as a screen does and switches to the shared cache file. */
    private AudioCacheService startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The ServiceBinder's serviceRef yields the instance as a bound screen would get it.
        AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        cacheService.switchCache("audio_cache.dat");
        // switchCache can start helper services, so they are run before the service is returned.
        runStartedServices();
        return cacheService;
    }

    /** Runs each service the cache service started, as Android would, and delivers the broadcasts. */
    private void runStartedServices() {
        // Idles first so posted work that starts services has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started intent is left, since running one can start another, as a
        // finished download leads to a save; intents for other classes are skipped.
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            String type = intent.getComponent().getClassName();
            if (type.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (type.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (type.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            // Idles after each so its broadcasts are delivered and any follow-up start is queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String download(String name) {
        String uri = base + name;
        // The request must be accepted before the started services carry it out.
        assertTrue(service.download(uri, false, false, null));
        runStartedServices();
        return uri;
    }

    @Test
    public void downloadsTrackToLocalFile() throws Exception {
        String uri = download("track.mp3");
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertTrue(item.localPath.startsWith(app.getCacheDir().getPath()));
        // The file at getLocalPath holds exactly the served bytes.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Foreground is stopped once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again, the cached file is reused and no download stays open
        assertTrue(service.download(uri, false, false, null));
        runStartedServices();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableMimeTypeIsAnError() {
        // An .html path is served as text/html, which the service rejects: status ERROR, not
        // cached and no file.
        String uri = download("page.html");
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void keepsEachItemsStatePerCacheFile() {
        // State is set while audio_cache.dat is the current file.
        service.setDownloaded("a", true);
        service.updateStatus("a", CacheItem.CacheItemStatus.PLAYING);

        // The idle in runStartedServices delivers the earlier STATUS_CHANGE, while the other file
        // knows nothing of a.
        service.switchCache("other_cache.dat");
        runStartedServices();
        assertTrue(broadcasts.contains("STATUS_CHANGE PLAYING"));
        assertFalse(service.hasItem("a"));
        // Switching back restores both a's status and its downloaded flag.
        service.switchCache("audio_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheItemStatus.PLAYING, service.getCacheItem("a").status);
        assertTrue(service.isCached("a"));
    }

    @Test
    public void keepsItemsSetBeforeTheFirstCacheFile() {
        // Replaces the bound service with a fresh one whose map is unregistered, then sets a
        // status before any cache file is chosen.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.updateStatus("a", CacheItem.CacheItemStatus.PLAYING);
        // After switching, that early status must survive and not be overwritten by what the file
        // brings.
        service.switchCache("audio_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheItemStatus.PLAYING, service.getCacheItem("a").status);
    }

    @Test
    public void savesCacheMapAndLoadsItBack() {
        String uri = download("track.mp3");
        // A finished download also writes the map, announced as SAVED.
        assertTrue(broadcasts.contains("SAVED"));
        String path = service.getLocalPath(uri);

        // a new process: nothing in memory, the map comes back from its file
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        service = startCacheService();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        // The reloaded entry points at the same file.
        assertEquals(path, service.getLocalPath(uri));
    }

    @Test
    public void deletesCachedFile() {
        String uri = download("track.mp3");
        String path = service.getLocalPath(uri);

        // Only an idle of the main looper is needed for the file to go and DELETED to be sent.
        assertTrue(service.deleteCache(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The item stays known but goes back to READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(uri).status);
        assertTrue(broadcasts.contains("DELETED"));
    }
}
