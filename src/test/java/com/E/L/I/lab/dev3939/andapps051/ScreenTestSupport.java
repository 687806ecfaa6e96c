package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs a screen as the app does, for short screen tests (Robolectric). The screen is opened from
 * the home screen; when it binds, it gets a real AudioService; every service intent it (or a
 * service) starts is handed to the real service (AudioService, the playlist managers,
 * AudioCacheService, FileDownloader, SetRingtoneService, ...) and the main looper, the info tasks
 * (AsyncTask) and the services' worker threads are run until nothing is left ({@link #settle()},
 * called by every action here; Robolectric records a bindService intent as started too, so it is
 * delivered as well: AudioService ignores the START action the screens bind with). MediaPlayer
 * prepares any data source ({@link #DURATION} ms long); {@link #serve} answers HTTP for any host
 * (the arrays' example hosts) through LoopbackProxy.
 * <pre>
 * private final ScreenTestSupport s = new ScreenTestSupport();
 * &#64;After public void tearDown() { s.close(); }
 * &#64;Test public void playsATrack() {
 *     s.serve("/podcast.m3u", "#EXTM3U\nep1.mp3\n");
 *     Audio104405 screen = s.open(Audio104405.class);   // home screen, click its row
 *     s.clickRow(0);                                     // or s.click(R.id.play), s.menu(R.id.refresh)
 *     assertTrue(s.audio().isPlaying());
 *     assertTrue(s.contextItem(1, 4));                   // long-press row 1, pick group 4's item
 *     assertEquals("...", s.toast());                    // also s.dialog(), s.dialogText(id), s.text(id),
 *                                                        // s.closeDialog() before the next dialog of an id
 * }
 * </pre>
 */
final class ScreenTestSupport {
    /** Length of every track MediaPlayer prepares, in ms. */
    static final int DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> served = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final AtomicInteger running = new AtomicInteger();
    private final AudioService audioService;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    private int startId;

    ScreenTestSupport() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // an asset's data source is its offset in the package, the same for each open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Opens the screen as the user does: the home screen lists it by title; its row is clicked. */
    <T extends Activity> T open(Class<T> screen) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return screen.cast(controller.get());
    }

    /** The opened screen's controller (stop, restart, recreate...); call settle() after. */
    ActivityController<? extends Activity> controller() {
        return controller;
    }

    /** The AudioService the screen binds to. */
    AudioService audio() {
        return audioService;
    }

    /** The instance that got the screen's intents for that service class (created if none yet). */
    <S extends Service> S service(Class<S> type) {
        return type.cast(serviceController(type).get());
    }

    /** Answers GET path (any host) with body from now on; other paths get 404. */
    void serve(String path, String body) {
        served.put(path, body);
        if (server == null) {
            try {
                server = LoopbackProxy.create();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            server.createContext("/", exchange -> {
                String text = served.get(exchange.getRequestURI().getPath());
                byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
                exchange.sendResponseHeaders(text == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
    }

    /** Gives the asset (path in src/main/assets) a tag (MediaMetadataRetriever.METADATA_KEY_...). */
    void assetMetadata(String path, int key, String value) {
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), key, value);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app set sounds: settings writable, storage granted and mounted. Returns the media
     * store files the next three sounds are written into (content://media/external/audio/media/1..3).
     */
    List<ByteArrayOutputStream> allowSounds() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<ByteArrayOutputStream> files = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/" + i), out);
            files.add(out);
        }
        return files;
    }

    /** Runs everything pending: main looper, info tasks, started services; until nothing is left. */
    void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (long end = System.currentTimeMillis() + 10000; running.get() > 0 && System.currentTimeMillis() < end; ) {
                LockSupport.parkNanos(1000000);
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the screen does not settle");
    }

    private void deliver(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        Service service = serviceController(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                intent.getComponent().getClassName())).get();
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // onHandleIntent runs on the service's worker thread: wait for it
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> serviceController(Class<?> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type, service);
        }
        return service;
    }

    /** The list row at position (laid out). */
    View row(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The title of each list row. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    void clickRow(int position) {
        row(position).performClick();
        settle();
    }

    /**
     * Long-presses the row (its real context menu is built) and selects the item of that group.
     * False when the menu has no item of that group.
     */
    boolean contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                controller.get().onContextItemSelected(menu.getItem(i));
                settle();
                return true;
            }
        }
        return false;
    }

    /** The toolbar's options menu item, null when the screen's menu does not have it. */
    MenuItem menuItem(int id) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Selects the options menu item (also one of a submenu, or one the menu lacks). */
    boolean menu(int id) {
        MenuItem item = menuItem(id);
        boolean handled = controller.get().onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        settle();
        return handled;
    }

    void click(int viewId) {
        controller.get().findViewById(viewId).performClick();
        settle();
    }

    /** Text of a TextView of the screen. */
    String text(int viewId) {
        return ((TextView) controller.get().findViewById(viewId)).getText().toString();
    }

    /** The latest toast's text, null if none. */
    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog shown (also the support library's AlertDialog), null if none. */
    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Dismisses the latest dialog. One the screen showed by id (showDialog) is also removed:
     * Robolectric prepares such a dialog (onPrepareDialog) only when it creates it, Android at
     * every show, so the next showDialog of that id prepares it again as on a device.
     */
    void closeDialog() {
        Dialog dialog = dialog();
        dialog.dismiss();
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        if (id != null && shadowOf(controller.get()).getDialogById(id) == dialog) {
            controller.get().removeDialog(id);
        }
    }

    /** Text of a TextView in the latest dialog. */
    String dialogText(int viewId) {
        return ((TextView) dialog().findViewById(viewId)).getText().toString();
    }

    /** Destroys the screen and the services and undoes the shared settings; call in @After. */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        for (Class<?> type : services.keySet()) {
            if (type.getSimpleName().endsWith("_PlaylistManager")) {
                ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist",
                        ReflectionHelpers.ClassParameter.from(Playlist.class, null));
            }
        }
        if (server != null) {
            LoopbackProxy.stop(server);
        }
        background.shutdownNow();
        DataSource.reset();
        // the local broadcast manager would outlive the test with this test's receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
