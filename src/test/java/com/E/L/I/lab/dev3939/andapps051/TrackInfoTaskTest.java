/*
 * Tests MetadataLoadTask against a local HTTP server that serves /7.html with a status code and
 * body each test chooses. Each test sets status and page, then load runs the task on the stream
 * URL, waits for its background work, and idles the main looper so callback results land in calls
 * in order. The callback stores a ShoutcastInfo as itself and an error as the string "url code".
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        public void onError(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads status and page on each request, so a test can change them between
        // loads without restarting the server.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The task must reach /7.html from this stream URL, since that is the only path the server
        // serves.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void load() throws Exception {
        // Clearing makes the indexes checked after a load refer to that load only.
        calls.clear();
        MetadataLoadTask task = new MetadataLoadTask(callback);
        // get blocks until the background work ends; results posted to the main thread arrive only
        // after the idle below.
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens show the status fields; the song title may hold commas of its own. */
    @Test
    public void songTitleKeepsItsCommas() throws Exception {
        status = 200;
        // The title is the seventh comma-separated field, so everything after the sixth comma,
        // "Artist - Song, live", must stay whole.
        page = "<html><body>3,1,10,100,2,128,Artist - Song, live</body></html>";
        load();
        assertEquals(1, calls.size());
        assertEquals("Artist - Song, live", ((ShoutcastInfo) calls.get(0)).getSongTitle());
    }

    /** Each failure reports its code with the stream URL, then the shared empty status. */
    @Test
    public void failuresGiveErrorCodeThenEmpty() throws Exception {
        status = 200;
        // A body without the status fields gives -1, then the empty status.
        page = "<html><body>Welcome to my radio</body></html>";
        load();
        assertEquals(stream + " -1", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));

        // A non-200 response gives -3.
        status = 404;
        load();
        assertEquals(stream + " -3", calls.get(0));

        // With the server stopped the connection fails, giving -2 and then the empty status.
        server.stop(0);
        load();
        assertEquals(stream + " -2", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }
}
