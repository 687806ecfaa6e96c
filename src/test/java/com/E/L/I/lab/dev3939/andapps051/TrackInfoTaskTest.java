package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private int status;
    private String page;
    private String stream;
    private final List<Object> calls = new ArrayList<>();

    private final MetadataLoadTask.Callback callback = new MetadataLoadTask.Callback() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int errorCode) {
            calls.add(html + " " + errorCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        calls.clear();
        MetadataLoadTask task = new MetadataLoadTask(callback);
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        status = 200;
        page = "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>";
        load();
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    /** Each failure reports its code with the stream URL, then the shared empty status. */
    @Test
    public void failuresGiveErrorCodeThenEmpty() throws Exception {
        status = 200;
        page = "<html><body>Welcome to my radio</body></html>";
        load();
        assertEquals(stream + " -1", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));

        status = 404;
        load();
        assertEquals(stream + " -3", calls.get(0));

        server.stop(0);
        load();
        assertEquals(stream + " -2", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        final boolean[] closed = new boolean[1];
        // Closing a real descriptor needs java.io opened to Robolectric; only the call is checked
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final TrackInfo[] result = new TrackInfo[1];
        new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
            }
        }).execute(fd).get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = result[0];
        assertEquals("Song Artist Album 1999 Jazz",
                info.title + " " + info.artist + " " + info.album + " " + info.year + " " + info.genre);
        assertTrue(closed[0]);
    }
}
