/*
 * Owns the state that one screen test shares between open() and close(): one controller per
 * service class, the paths being served, a thread pool for AsyncTask work and a count of that
 * work. Every user action ends in settle(). It repeatedly idles the main looper, waits for the
 * AsyncTask jobs, and delivers one recorded started-service intent, until nothing is left. A
 * service is created the first time an intent names its class, and that instance then gets every
 * later intent. close() must run after each test, because the services, the managers' static
 * playlists, the proxy and several shadows keep state across tests.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
 * <p>
 * The steps of the jobs that every screen shares stand here once, each failing the test when its
 * step fails: the player controls ({@link #playerControls}), the shuffle and repeat buttons
 * ({@link #shuffleAndRepeatButtons}), {@link #refresh}, and a row's context menu: groups 1 to 3
 * set its track as ringtone, notification or alarm sound ({@link #setSound}, after
 * {@link #allowSounds()}; {@link #openSettings} where the app asks for the settings access), 4
 * shares it ({@link #share}), 6 shows its info ({@link #trackInfo}; a stream's server answers
 * {@link #STATUS_PAGE}), 12 downloads it ({@link #download}), 11 downloads and plays it
 * ({@link #downloadAndPlay}), 19 deletes the download ({@link #deleteDownload});
 * {@link #contextItem} picks any group.
 * <pre>
 * private final ScreenTestSupport s = new ScreenTestSupport();
 * &#64;After public void tearDown() { s.close(); }
 * &#64;Test public void playsATrack() {
 *     s.serve("/podcast.m3u", "#EXTM3U\nep1.mp3\n");
 *     Audio104405 screen = s.open(Audio104405.class);   // home screen, click its row
 *     s.clickRow(0);                                     // or s.click(R.id.play), s.seek(30000), s.menu(R.id.stop)
 *     assertTrue(s.audio().isPlaying());
 *     assertEquals("Intro", s.trackInfo(0));             // also s.dialogText(id), s.dialogShows(id)
 *     assertEquals("...", s.toast());                    // also s.text(id), s.shows(id), s.sentText()
 * }
 * </pre>
 */
final class ScreenTestSupport {
    /** Length of every track MediaPlayer prepares, in ms. */
    static final int DURATION = 60000;
    /** A stream server's status page (7.html): online, 3 listeners (2 unique), playing "Artist - Song". */
    static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
    /** The info dialog's status text for {@link #STATUS_PAGE}. */
    static final String STATUS_TEXT = String.join(System.lineSeparator(), "Status: online", "Listeners: 3 (2 unique)",
            "Peak listeners: 10", "Maximum listeners: 100", "Bitrate: 128 kbps");
    /** What the info dialog's title adds to the stream's title for {@link #STATUS_PAGE}. */
    static final String SONG = System.lineSeparator() + System.lineSeparator() + "Artist - Song";
    /** The sound type each context group 1 to 3 sets. */
    private static final int[] SOUND_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class, created on first use, so repeated intents reach the
     * same instance; close() walks this map to destroy them and clear their static fields.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> served = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Counts AsyncTask jobs that were submitted and have not finished; settle() waits for it to
     * reach zero.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final AudioService audioService;
    private HttpServer server;
    private ActivityController<? extends Activity> controller;
    /**
     * Counts up across every delivered intent, so each onStartCommand gets a new start id, as on a
     * device.
     */
    private int startId;
    /**
     * Holds three output streams, one per media store file; it is null until allowSounds() runs,
     * which must come before setSound or defaultSound.
     */
    private List<ByteArrayOutputStream> soundFiles;

    ScreenTestSupport() {
        // Every data source prepares with DURATION ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // an asset's data source is its offset in the package, the same for each open
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count goes up before the job is submitted, so settle() never reads zero between
            // submitting a job and its start.
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // AudioService is created up front and registered in the map, so started intents and the
        // binder returned on binding both reach this one instance.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // Unbinding then does not call onServiceDisconnected, as on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Opens the screen as the user does: the home screen lists it by title; its row is clicked. */
    <T extends Activity> T open(Class<T> screen) {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen's content view holds the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The screen's title is the string resource named after its class; for example,
        // Audio104405 uses Audio104405_activity_title.
        String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Every row with that title is clicked; the activity started next must then be the
                // screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The screen is built from the intent the home screen started, so it receives the extras
        // that intent carries.
        controller = Robolectric.buildActivity(screen, started).setup();
        settle();
        return screen.cast(controller.get());
    }

    /** The opened screen's controller (stop, restart, recreate...); call settle() after. */
    ActivityController<? extends Activity> controller() {
        return controller;
    }

    /** The screen is closed (destroyed) and opened again from the home screen. */
    <T extends Activity> T reopen(Class<T> screen) {
        // Only the screen is destroyed; the services and their state stay for the reopened screen.
        controller.pause().stop().destroy();
        return open(screen);
    }

    /** The screen goes to the background and comes back (stopped, restarted). */
    void restart() {
        controller.pause().stop();
        // Work that the stop causes runs before the restart, as it would while the screen is in
        // the background.
        settle();
        controller.restart().start().resume();
        settle();
    }

    /** The AudioService the screen binds to. */
    AudioService audio() {
        return audioService;
    }

    /** The instance that got the screen's intents for that service class (created if none yet). */
    <S extends Service> S service(Class<S> type) {
        // If no instance exists yet, one is created and registered, so a service fetched before
        // any intent is the one that later intents reach.
        return type.cast(serviceController(type).get());
    }

    /** Answers GET path (any host) with body from now on; other paths get 404. */
    void serve(String path, String body) {
        // The handler reads this map on every request, so paths added after the server starts are
        // served too.
        served.put(path, body);
        // The server and the proxy start on the first serve() only; close() stops them.
        if (server == null) {
            try {
                server = LoopbackProxy.create();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            server.createContext("/", exchange -> {
                String text = served.get(exchange.getRequestURI().getPath());
                byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
                // An unknown path gets a 404 with no body, because -1 tells HttpServer there is
                // none.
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
            // Builds the data source with the same file-descriptor transform the constructor sets,
            // so the key is the one the app's retriever uses when it is given this asset's
            // descriptor.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), key, value);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The bytes of the asset (path in src/main/assets). */
    byte[] asset(String path) {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns on the screen's configuration flags (boolean fields, e.g. "ringtoneAllowed") that offer a job. */
    void enable(String... flags) {
        for (String flag : flags) {
            // Sets the named field on the screen by reflection; a field that does not exist fails
            // the test.
            ReflectionHelpers.setField(controller.get(), flag, true);
        }
    }

    /**
     * Lets the app set sounds: settings writable, storage granted and mounted; the next three sounds
     * go into the media store files content://media/external/audio/media/1..3.
     */
    void allowSounds() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        soundFiles = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The i-th file's content goes to soundFiles.get(i - 1), so a test can read what the
            // app wrote into each file.
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/" + i), out);
            soundFiles.add(out);
        }
    }

    /**
     * Sets the row's track as the sound of a context group (1 ringtone, 2 notification, 3 alarm;
     * {@link #allowSounds()} first) and returns the bytes written into the next media store file;
     * fails unless the row has that item and that file became the default sound of that type.
     */
    byte[] setSound(int position, int group) {
        int next = 0;
        // Finds the first file that is still empty, which is the one the next sound will be
        // written to; for example, after one ringtone has been set, next is 1 and the expected URI
        // ends in /2.
        while (soundFiles.get(next).size() > 0) {
            next++;
        }
        assertTrue("no sound item of group " + group, contextItem(position, group));
        assertEquals(Uri.parse("content://media/external/audio/media/" + (next + 1)),
                RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[group - 1]));
        return soundFiles.get(next).toByteArray();
    }

    /** The bytes of the media store file that is the default sound of a context group's type, null if none. */
    byte[] defaultSound(int group) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[group - 1]);
        // The URI's last segment is the file's number, from 1 to 3, which indexes soundFiles from
        // 0.
        return uri == null ? null : soundFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1).toByteArray();
    }

    /** Gives or takes the app's access to the system settings (app op WRITE_SETTINGS). */
    void settingsAccess(boolean allowed) {
        // MODE_ERRORED denies the op for this app's uid and package, and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The user takes the latest dialog's offer (its positive button); returns the intent the screen
     * then started for a result, failing unless it opens the system's write-settings screen.
     */
    Intent openSettings() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Fails unless the positive button started the system's write-settings screen for a
        // result.
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** The user gives the settings access there and comes back to the screen (RESULT_OK). */
    void returnFromSettings(Intent settings) {
        // Access is granted before the result is delivered, so the screen's result handler finds
        // it allowed.
        settingsAccess(true);
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
    }

    /** Runs everything pending: main looper, info tasks, started services; until nothing is left. */
    void settle() {
        // Runs at most 500 rounds, so a screen that keeps producing work fails with an
        // AssertionError instead of looping forever.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 10 s, in 1 ms parks, for the AsyncTask jobs to finish; whatever they
            // post to the main looper is run in the next round.
            for (long end = System.currentTimeMillis() + 10000; running.get() > 0 && System.currentTimeMillis() < end; ) {
                LockSupport.parkNanos(1000000);
            }
            // Delivers one started service per round, so whatever a service starts or posts is run
            // before the round after.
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
        // An intent without a component names no service class, so it is dropped.
        if (intent.getComponent() == null) {
            return;
        }
        // Loads the component's class by name, then gets or creates that class's single instance.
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
        // Measures and lays out the list at 1080 by 4000 px so the layout manager binds its rows;
        // a position it has not laid out gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The title of each list row. */
    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // A list with no adapter yet has no rows.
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
        // A new ContextMenuBuilder is filled by the row's own createContextMenu, so its items are
        // exactly the ones the screen adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of that group is selected.
            if (menu.getItem(i).getGroupId() == group) {
                controller.get().onContextItemSelected(menu.getItem(i));
                settle();
                return true;
            }
        }
        return false;
    }

    /** Picks the row's "Share" item (context group 4); the text it sends, null if the row has no such item. */
    String share(int position) {
        // sentText() reads the next activity the screen started and fails unless it is an
        // ACTION_SEND.
        return contextItem(position, 4) ? sentText() : null;
    }

    /** The text of the next activity the screen started; fails unless that is an ACTION_SEND. */
    String sentText() {
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Closes the dialog still up (as the user does) and picks the row's "Track info" item (context
     * group 6); returns the info dialog's title. Fails if the row has no such item.
     */
    String trackInfo(int position) {
        if (dialog() != null && dialog().isShowing()) {
            closeDialog();
        }
        assertTrue("no track info item", contextItem(position, 6));
        // The dialog's title view holds the track's title; for a stream whose server answers
        // STATUS_PAGE, SONG is appended.
        return dialogText(R.id.title_text);
    }

    /**
     * Picks the row's "Download" item (context group 12); returns what AudioCacheService then holds
     * for uri, null if it is not cached. Fails if the row has no such item.
     */
    String download(int position, String uri) {
        return cached(position, 12, uri);
    }

    /**
     * Picks the row's "Download and play" item (context group 11); returns what AudioCacheService
     * then holds for uri. Fails unless the track then plays with the row's title shown.
     */
    String downloadAndPlay(int position, String uri) {
        // The title is read before the download starts, so it can be compared with the now-playing
        // title afterwards.
        String title = rowTitles().get(position);
        String cached = cached(position, 11, uri);
        assertTrue("not playing", audioService.isPlaying());
        assertEquals(title, text(R.id.track_title));
        return cached;
    }

    /** Downloads the row's track, then picks "Delete download" (group 19); fails unless it is cached before and not after. */
    void deleteDownload(int position, String uri) {
        // Group 12 must leave the file cached, and group 19 must then remove it.
        assertNotNull("not cached", download(position, uri));
        assertNull("still cached", cached(position, 19, uri));
    }

    /** Picks the row's item of that group; what AudioCacheService then holds for uri, null if not cached. */
    private String cached(int position, int group, String uri) {
        assertTrue("no item of group " + group, contextItem(position, group));
        AudioCacheService cache = service(AudioCacheService.class);
        try {
            // Returns the cached file's text, so a test can compare it with the served body.
            return cache.isCached(uri) ? new String(Files.readAllBytes(Paths.get(cache.getLocalPath(uri))),
                    StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The toolbar's options menu item, null when the screen's menu does not have it. */
    MenuItem menuItem(int id) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Selects the options menu item (also one of a submenu, or one the menu lacks). */
    boolean menu(int id) {
        MenuItem item = menuItem(id);
        // An id the toolbar does not hold is passed as a RoboMenuItem, so the screen's handler
        // still receives the selection.
        boolean handled = controller.get().onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        settle();
        return handled;
    }

    /**
     * Refreshes from the options menu and returns the row titles after; fails unless the refresh
     * item shows its progress view while the playlist is fetched and ends it after.
     */
    List<String> refresh() {
        assertTrue(controller.get().onOptionsItemSelected(menuItem(R.id.refresh)));
        // Checked before settle(), while the fetch is still queued, so the progress view must be
        // set as soon as the item is selected.
        assertNotNull("no progress while refreshing", menuItem(R.id.refresh).getActionView());
        settle();
        assertNull("progress left after refreshing", menuItem(R.id.refresh).getActionView());
        return rowTitles();
    }

    void click(int viewId) {
        controller.get().findViewById(viewId).performClick();
        settle();
    }

    /** Moves the seek bar to ms as the user does. */
    void seek(int ms) {
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        // Calls the listener with fromUser set to true, as a drag does; the bar's own progress is
        // not changed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, ms, true);
        settle();
    }

    /** Lets ms of time pass on the main looper (the screen's timers run). */
    void elapse(int ms) {
        // Unlike the actions, this does not call settle(), so started services and AsyncTasks wait
        // for the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Drives the playing track (titled title, followed by next) through the player controls: pause,
     * play, next, previous, a seek to 0:30, stop; fails unless the service, the play and pause
     * buttons, the title and the time shown follow each step.
     */
    void playerControls(String title, String next) {
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        click(R.id.next);
        // next is the title of the track after the playing one, and prev must bring back title.
        assertEquals(next, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title, text(R.id.track_title));
        seek(30000);
        // The position is compared in whole seconds: 30000 ms gives 30.
        assertEquals(30, audio().getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(menu(R.id.stop));
        assertTrue(audio().isStopped());
        // Stop clears the title and resets the time shown to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Clicks the shuffle button, then the repeat button three times; fails unless each click shows
     * its toast and sets its mode in the service (shuffle on; repeat one track, all tracks, off).
     */
    void shuffleAndRepeatButtons() {
        // Shuffle is expected to be off and repeat to be OFF beforehand: one click turns shuffle
        // on, and three repeat clicks cycle ONE_TRACK, ALL_TRACKS, OFF.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio().getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], audio().getRepeatMode());
        }
    }

    /** Whether the screen's view is shown (VISIBLE). */
    boolean shows(int viewId) {
        return controller.get().findViewById(viewId).getVisibility() == View.VISIBLE;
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
        // The dialog is removed only if it was shown by id and is still the one stored under that
        // id; any other dialog is only dismissed.
        if (id != null && shadowOf(controller.get()).getDialogById(id) == dialog) {
            controller.get().removeDialog(id);
        }
    }

    /** Text of a TextView in the latest dialog. */
    String dialogText(int viewId) {
        return ((TextView) dialog().findViewById(viewId)).getText().toString();
    }

    /** Whether the latest dialog's view is shown (VISIBLE). */
    boolean dialogShows(int viewId) {
        return dialog().findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Destroys the screen and the services and undoes the shared settings; call in @After. */
    void close() {
        if (controller != null) {
            // The screen is destroyed first, so it unbinds while the services still exist.
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // the playlist a manager keeps for the next screen (a static field)
        for (Class<?> type : services.keySet()) {
            // Clears the static Playlist fields of every service class used, so the next test
            // starts with no playlist loaded.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
                    ReflectionHelpers.setStaticField(field, null);
                }
            }
        }
        if (server != null) {
            LoopbackProxy.stop(server);
        }
        // Interrupts any AsyncTask work that is still running.
        background.shutdownNow();
        // Undoes the file-descriptor transform the constructor set.
        DataSource.reset();
        // the local broadcast manager would outlive the test with this test's receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
