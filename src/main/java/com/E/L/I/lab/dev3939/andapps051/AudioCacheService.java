/*
 * Keeps the in-memory audio cache map for the current cache file and hands work to other services:
 * AudioCacheLoader reads a cache file, AudioCacheSaver writes one, AudioCacheUpdater records a
 * finished download in a file that is not current, and FileDownloader fetches the audio. Each of
 * these reports back through local broadcasts that one of four inner receivers handles. The
 * receivers update the map, the pending-download set and the active-download counter, then send
 * the service's own ACTION_* broadcasts. Maps sit in a static registry keyed by file name, and
 * startSave registers the map before starting the saver, which is passed only the name.
 * loadingFile and savingFile stop the same load or save from starting twice, and a save runs when
 * the last active download ends if the map changed since the last save.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map of the current cache file, downloads audio files into
 * the cache and loads, saves and merges cache files through helper services.
 */
public class AudioCacheService extends Service implements ActiveCache {

    /**
     * Handles AudioCacheLoader results. A result counts only for the file in loadingFile, except
     * for merge loads, which carry MERGE_AND_DELETE and are started by mergeAndDelete without
     * setting loadingFile. Non-merge results clear loadingFile so that a later loadFile call for
     * that name is not skipped.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            String file;
            if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                // The if/else chain below hangs on this braceless if, so a LOADED broadcast with a
                // null or empty name is dropped entirely.
                if (null != file && file.length() > 0)
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.MERGE_AND_DELETE", false)) {
                    // mergeCache returns false for the current file, an empty name or a name with
                    // no registered map, and then nothing is broadcast. On true the merge counts
                    // as a change, so the next saveIfChanged writes the merged map.
                    if (mergeCache(file)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                } else if (file.equals(currentFile)) {
                    // indicate that we're ready to roll.
                    selectCache(file, true);
                    if (file.equals(nextFile)){
                        nextFile = "";
                    }
                    // Stamping a change makes hasChanges true, so the loaded, and possibly merged,
                    // map is written back at the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                    loadingFile = "";
                } else if (file.equals(loadingFile)) {
                    // a file loaded while another is current is registered, not selected
                    broadcastLoaded(file);
                    // The load finished after another file became current, so it is only
                    // announced; cache and currentFile stay as they are.
                    loadingFile = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                // Only loads this service started through loadFile are reported as cancelled;
                // cancelled merge loads are ignored.
                if (null != file && file.equals(loadingFile)){
                    // Indicate that the load ended without results
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                // For a merge load, markNotFound stores a flag that mergeAndDelete checks, so this
                // name is not loaded for merging again. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.MERGE_AND_DELETE", false)) {
                    // Mark this file as not existing and do not look for it.
                    markNotFound(AudioCacheService.this, file);
                } else if (null != file && file.equals(loadingFile)) {
                    // Indicate that the load ended with errors
                    broadcastLoadError();
                    loadingFile = "";
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                // An error on a merge load is ignored and not flagged, so a later mergeAndDelete
                // for the same name tries again.
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.MERGE_AND_DELETE", false)) {
                    // nothing.
                } else if (null != file && file.equals(loadingFile)) {
                    // Indicate that the load ended with errors
                    broadcastLoadError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache file is not current. Each outcome for a pending key removes the key from
     * pendingDownloads and lowers activeDownloads. Only SAVED also fires autoplay and sends
     * ACTION_DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            String key;
            String path;
            boolean pending;
            if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.KEY");
                // An empty key cannot match a pending download, so the broadcast is dropped.
                if (null == key || 0 == key.length())
                    return;
                path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.PATH");
                // Autoplay fires before the pending bookkeeping, so playback starts even when the
                // key is not pending; a cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT");
                    if (null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                pending = isPending(key);
                if (pending) {
                    // remove this item from pending downloads, decrement the count and save
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        // The set goes back to null when it empties, so isPending takes its null
                        // path and addPending creates a fresh set next time.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // decrement the number of downloads since this one has completed
                    activeDownloads--;
                    // The counter is clamped at zero. Example: with two downloads started (count
                    // 2), the first completion leaves 1 and the notification stays; the second
                    // gives 0, which saves if changed and removes the foreground notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A key that is not pending is still reported, so receivers learn of downloads
                    // recorded in other cache files.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                // remove this from pending downloads
                key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.KEY");
                if (null == key || 0 == key.length())
                    return;
                pending = isPending(key);
                // Same bookkeeping as SAVED, but a cancelled update sends no broadcast and fires
                // no autoplay.
                if (pending) {
                    // remove this item from pending downloads, decrement the count and save
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // decrement the number of downloads since this one has ended
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // remove this from pending downloads
                key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.KEY");
                if (null == key || 0 == key.length())
                    return;
                pending = isPending(key);
                // An updater error ends the download the same way as a cancel; no ACTION_ERROR is
                // sent from here.
                if (pending) {
                    // remove this item from pending downloads, decrement the count and save
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // decrement the number of downloads since this one has ended
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrent is true when the download was started for the
     * cache file that is current now, since download puts currentFile into AUDIO_CACHE_FILENAME.
     * Otherwise an event is acted on only if the current map already holds the key. For the
     * current file, every ending event lowers activeDownloads whether or not the key is still in
     * the pending set.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = null != filename && filename.equals(currentFile);

            if ("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
                // Adding the key here means its later DOWNLOADED, CANCELLED or ERROR is treated as
                // pending even if download() did not add it. The set ignores a key that is already
                // present.
                if (null != key && key.length() > 0 && (isCurrent || cache.hasItem(key))){
                    final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH");
                    cache.updateStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(key);
                    android.content.Intent downloadingIntent = new android.content.Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // mark the item as downloaded and set its status
                final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
                // For DOWNLOADED both blocks below can run: one updates the current map when it
                // holds the item, the other passes the result to AudioCacheUpdater when the
                // download was for another cache file.
                if (null != key && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.updateStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // pending is forced true for the current file, so its completion always
                        // lowers activeDownloads. The key is removed from the set either way.
                        boolean pending = isCurrent || isPending(key);
                        // remove this item from pending downloads, decrement the count and save
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // ACTION_DOWNLOADED is sent whether or not the key was pending.
                        broadcastDownloaded(key, path);
                        if (pending) {
                            // decrement the number of downloads since this one has completed
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH");
                        // The updater is started only when the file name, key and path are all
                        // non-empty; otherwise the result is not recorded in the other file.
                        if (null != filename && filename.length() > 0 && null != key && key.length() > 0 && null != path && path.length() > 0) {
                            android.content.Intent updateIntent = new android.content.Intent("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.KEY", key);
                            updateIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.PATH", path);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and later and startService before that.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
                if (null != key && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // Missing byte counts default to 0, which gives an empty progress bar.
                    long size = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps051.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps051.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/cache/audio/a.mp3"
                    // becomes "a.mp3". A backslash is tried only when there is no slash, a name
                    // with neither separator is shown whole, and a null path shows empty text.
                    if (null == path) {
                        path = "";
                    } else {
                        int posn = path.lastIndexOf('/');
                        if (0 > posn) {
                            posn = path.lastIndexOf('\\');
                        }
                        if (0 <= posn) {
                            path = path.substring(posn + 1);
                        }
                    }
                    // The shared builder is reused, so only the text and progress change.
                    // Notifying with the same id that startForeground used replaces the foreground
                    // notification in place.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) max, (int) size, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
                if (null != key && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // set the audio cache's status
                    cache.updateStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                    // As with DOWNLOADED, a cancel for the current file always counts as the end
                    // of a pending download.
                    boolean pending = isCurrent || isPending(key);
                    if (pending) {
                        // remove this item from pending downloads, decrement the count and save
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // decrement the number of downloads since this one has ended
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
                if (null != key && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // set the audio cache's status
                    cache.updateStatus(key, CacheItem.CacheItemStatus.ERROR);

                    // With a message, the error names the item key in FILE; without one,
                    // broadcastLoadError sends a generic error with an empty FILE.
                    final String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE");
                    if (null != message && message.length() > 0) {
                        android.content.Intent errorIntent = new android.content.Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastLoadError();
                    }
                    // Ending on error lowers the counter the same way as completion and cancel, so
                    // the foreground notification is removed after the last download even when
                    // every download failed.
                    boolean pending = isCurrent || isPending(key);
                    if (pending) {
                        // remove this item from pending downloads, decrement the count and save
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // decrement the number of downloads since this one has ended
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };
    /**
     * Reacts only to results for savingFile, the latest save started by startSave. Every outcome
     * clears savingFile, which lets startSave accept that name again. It then starts the load
     * waiting in nextFile, so a queued load runs only after the save has finished.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            final String action = intent.getAction();
            String file;
            if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                if (null != file && file.equals(savingFile)) {
                    // Stamping lastSaveTime makes hasChanges false until the next change. For
                    // example, a last change at 1000 ms and a save reported at 1500 ms gives 1000
                    // > 1500, which is false.
                    lastSaveTime = System.currentTimeMillis();
                    android.content.Intent savedIntent = new android.content.Intent();
                    savedIntent.setAction(ACTION_SAVED);
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    // load the next file if one is waiting
                    savingFile = "";
                    if (null != nextFile && nextFile.length() > 0){
                        // loadFile clears nextFile itself when the names match. The assignment
                        // after it covers the case where loadFile skipped because that file was
                        // already loading.
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                if (null != file && file.equals(savingFile)){
                    broadcastCancelled(file);
                    savingFile = "";
                    if (null != nextFile && nextFile.length() > 0){
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
                if (null != file && file.equals(savingFile)) {
                    // Indicate that the save ended with errors
                    broadcastLoadError();
                    savingFile = "";
                    if (null != nextFile && nextFile.length() > 0){
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    };

    /**
     * Static registry of maps by cache file name, shared by every instance of the service in the
     * process. It is created on the first registerCache call, and findCache returns null before
     * that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry, and a null or empty name is ignored, so no blank key is ever
     * stored. ConcurrentHashMap rejects null keys and values, and these checks keep nulls out.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (null == fileName || 0 == fileName.length())
            return;

        if (null == cacheMaps)
            cacheMaps = new ConcurrentHashMap<>();

        if (null == cacheMaps)
            return;

        if (null != map) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }

    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (null != fileName && 0 < fileName.length() && null != cacheMaps)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Set in onCreate. Every receiver and broadcast in this service goes through this
     * LocalBroadcastManager, so these broadcasts stay inside the app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds that hasChanges compares. Both
     * start at 0, so a fresh service has no changes until something stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * currentFile names the cache file whose map is in cache, and nextFile names a load waiting
     * for the running save. "" means none for both.
     */
    private String currentFile = "";
    private String nextFile = "";
    /**
     * Names the load started by loadFile. It stays null until onCreate sets it to "", which
     * matches no real name.
     */
    private String loadingFile;
    /**
     * Counts downloads started by download() that have not yet reported an end. When it returns to
     * 0 the service saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. The set is null rather than empty when it holds nothing, and
     * every access checks for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The file whose save is in flight. startSave refuses to start a second save of the same name
     * until the saver receiver clears this field.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns deletion results reported by a map into broadcasts. It is declared before cache
     * because Java runs field initialisers in textual order, so the cache initialiser receives a
     * non-null listener.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String local, boolean success) {
            if (success){
                broadcastDeleted(fromUri, local);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, local));
            }
        };
    };

    /**
     * The map of the current file. It is built without a status listener because statusListener is
     * declared further down and is still null at this point; onCreate, selectCache and mergeCache
     * attach it. selectCache and mergeCache replace this field.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Called when the last download ends and from onDestroy. It writes the current map to
     * currentFile only when hasChanges is true, and startSave ignores an empty currentFile or a
     * save of that file already running.
     */
    private void saveIfChanged() {
        // save only if there were changes since the last save.
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Static, so it takes a Context. It stores the flag in the private "AudioCacheService"
     * preferences under "notfound_" followed by the file name, which mergeAndDelete reads; apply
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (null == file || 0 ==file.length())
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putBoolean("notfound_" + file, true);
                editor.apply();
            }
        }
    }

    /**
     * Attached to each map that becomes current. A status change stamps lastChangeTime so the next
     * saveIfChanged saves, sends ACTION_STATUS_CHANGE with the enum name and the item key, then
     * passes the change to listener when one is set.
     */
    private ActiveCache.AudioCacheStatusListener statusListener = new ActiveCache.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String from, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast a status change
            android.content.Intent intent = new android.content.Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.STATUS", status.name());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);
            if (null != listener)
                listener.onStatusChanged(from, status);
        }
    };
    /**
     * Receives each status change after the broadcast has been sent, when it is non-null.
     */
    private ActiveCache.AudioCacheStatusListener listener;

    /**
     * A null or empty name, a null map or a save of the same file already in flight makes this a
     * no-op. The map is registered under the file name first because the saver intent carries only
     * the name. Saves of different files can overlap, but savingFile then tracks only the latest,
     * so results for the earlier one are ignored by the receiver.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // Saving the cache: start the saver.
        if (null != filename && 0 < filename.length() && null != cache && !filename.equals(savingFile)) {
            android.content.Intent saverIntent = new android.content.Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", filename);
            savingFile = filename;
            // call into the audio cache saver
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Makes filename current. With no map in memory, a new map is registered and the loader is
     * started; its LOADED broadcast later calls back here with update true. With update true the
     * previous map is merged into the file's map, but only when they are different objects.
     */
    private void selectCache(String filename, boolean update){
        // look up the cache map for the file
        AudioCacheMap cacheMap = findCache(filename);
        if (null == cacheMap) {
            // if we do not have the cache in memory, load it and return control.
            AudioCacheMap previous = cache;
            // The fresh map replaces cache immediately, so items touched before the LOADED result
            // arrives go into this map.
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // when asked to, the new map takes in the previous one's items
            if (update && null != previous)
                cache.mergeFrom(previous);
            // Registering before loadFile means that when LOADED calls back with update true,
            // findCache returns this map, unless another map was registered under the name
            // meanwhile.
            registerCache(filename, cache);
            loadFile(filename);
        } else  {
            // Both listeners are attached to the found map, so its deletions and status changes
            // reach this service whoever created it.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // when asked to, merge the previous cache into this one
            if (update && null != cache && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // set the file as current.
        currentFile = filename;
    }

    /**
     * Handles merge-and-delete loads. The map registered for filename takes in the current map's
     * items, becomes cache and is registered under currentFile. The file on disk is then deleted
     * in the background, flagged not found and removed from the registry under its own name.
     * Example: current "a" and merged "b" leave b's map as cache under "a", with "notfound_b" set.
     */
    private boolean mergeCache(String filename) {
        boolean result = !(null == filename || filename.length() == 0 ||
                // don't do this if we're merging the current file
                filename.equals(currentFile));
        if (result) {
            // this is a different file.
            final AudioCacheMap cacheMap = findCache(filename);
            if (null == cacheMap) {
                result = false;
            } else  {
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = statusListener;
                // merge the current cache into the loaded one
                if (cacheMap != cache && null != cache)
                    cacheMap.mergeFrom(cache);
                // switch cache maps
                cache = cacheMap;
                // With currentFile empty, registerCache ignores the name, so the merged map is
                // held only in cache.
                registerCache(currentFile, cache);
                // getFileStreamPath resolves the name in the app's private files directory, so
                // only a cache file stored there is deleted. The delete result is not acted on.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                        // delete the merged cache file
                        new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        }).execute(path);
                }
                // The not-found flag is set even when the file was already missing, so
                // mergeAndDelete will not load this name again.
                markNotFound(this, filename);
                if (null != filename && 0 < filename.length() && null != cacheMaps)
                    cacheMaps.remove(filename);

            }
        }
        return result;
    }

    /**
     * For example, a change at 2000 ms after a save at 1500 ms gives true, and equal times give
     * false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel, which onCreate creates on API 26 and later. Callers
     * set the content text and progress on this shared builder before each build, so a value set
     * by one call carries into the next unless it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, even when SAVE_CACHE names a file other than currentFile.
     */
    private void persist(String filename) {
        startSave(filename, cache);
    }

    /**
     * The ArraySet is created lazily, and adding a key that is already present leaves it
     * unchanged.
     */
    private void addPending(String key) {
        if (null == pendingDownloads)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Skips null, empty and the name already in loadingFile, so repeat requests during a load
     * start nothing. The loader is started with startService, and its result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename){
        if (null != filename && 0 < filename.length() && !filename.equals(loadingFile)) {
            // start the loader for the file
            android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // the next file is being loaded now
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed unless new
     * start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the action tells what to do
        final String action = intent.getAction();
        String filename;
        if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.START".equals(action)) {
            // nothing to do
        } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.SAVE_CACHE".equals(action)) {
            // If filename is empty, use the current filename
            filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME while "a" is current saves the map to "a". With
            // no current file either, persist gets a null or empty name and startSave does
            // nothing.
            if ((null == filename || 0 == filename.length()) && null != currentFile && currentFile.length() > 0)
                filename = currentFile;
            boolean save;
            // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since
            // lastSaveTime.
            if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.ONLY_IF_CHANGED", false)) {
                // in this case we only store the data if it has changed
                save = hasChanges();
            } else {
                save = true;
            }
            if (save) {
                persist(filename);
            }
        } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.LOAD_CACHE".equals(action)) {
            filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
            // The named file, or currentFile as a fallback, is loaded. The result is selected only
            // if the name is current when LOADED arrives; otherwise it is just announced, because
            // it matches loadingFile.
            if ((null == filename || 0 == filename.length()) && null != currentFile && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.SET_ITEM".equals(action)) {
            // ignored
        } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DOWNLOAD".equals(action)) {
            // download the cached item
            final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
            // A missing OVERWRITE or AUTOPLAY extra reads as false, and a missing AUTOPLAY_INTENT
            // as null.
            download(key,
                    intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT"));
        } else if ("com.E.L.I.lab.dev3939.andapps051.AudioCache.action.DELETE".equals(action)) {
            // delete the cached file of an item
            final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI");
            // The boolean result is dropped here; outcomes reach listeners as ACTION_DELETED or
            // ACTION_ERROR broadcasts.
            deleteCache(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each broadcast helper sends one ACTION_* intent with CATEGORY_DEFAULT. An IntentFilter
     * matches only if it contains every category of the intent, so receivers must add that
     * category.
     */
    final void broadcastDeleted(String fromUri, String local) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", fromUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH", local);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", key);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for load, save and download failures alike. It carries no message and an empty FILE, so
     * receivers cannot tell which item failed.
     */
    final void broadcastLoadError() {
        android.content.Intent errorIntent = new android.content.Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    // intents of interest
    public static final String ACTION_DELETED = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_STATUS_CHANGE = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_LOADED = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.CANCELLED";
    /**
     * Sent only by download, when the item is already on disk and overwrite is false.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.E.L.I.lab.dev3939.andapps051.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * FILE carries the item key, not a local path; the path, if any, is part of the message.
     */
    final void broadcastError(String file, String message) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent after a successful merge, carrying the merged file's name rather than currentFile.
     */
    final void broadcastLoaded(String file) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    // -------------------------------------------------------------------------------
    // Implementation for ActiveCache - our public interface.
    @Override
    public final void updateProgress(final String key, final int value) {
        // Each ActiveCache method allows cache to be null, as it is after onDestroy. The methods
        // then do nothing or return false, an empty path or CacheItem.empty().
        if (null != cache)
            cache.updateProgress(key, value);
    }

    @Override
    public final void updateStatus(final String key, final CacheItem.CacheItemStatus status) {
        if (null != cache)
            cache.updateStatus(key, status);
    }

    @Override
    public final boolean isCached(final String key) {
        return (null != cache) && cache.isCached(key);
    }

    @Override
    public final String getLocalPath(final String key) {
        return null == cache ? "" : cache.getLocalPath(key);
    }

    @Override
    public final CacheItem getCacheItem(final String key) {
        if (null != cache) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String key){
        return (null != cache) && cache.hasItem(key);
    }

    @Override
    public final void setDownloaded(final String key, final boolean value){
        if (null != cache) {
            cache.setDownloaded(key, value);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // load the given cache file to merge it into the current one, unless it is known not to exist
        if (filename.length() > 0) {
            // The flag set by markNotFound stops repeated loads of a file that was already merged
            // or found missing.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs)
                notFound = prefs.getBoolean("notfound_" + filename, false);

            // The current file is never merged into itself. The MERGE_AND_DELETE extra routes the
            // loader's result to mergeCache and leaves loadingFile untouched.
            if (!notFound && !filename.equals(currentFile)) {
                // start a load to get anything cached
                android.content.Intent intent = new android.content.Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", filename);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }

        }
    }


    /**
     * Returns true whenever caching is enabled and the item is cached, before the background
     * delete finishes. It returns false for a null map, an empty key, disabled caching or an
     * uncached item. A cached item with an empty path returns true with nothing changed.
     */
    public final boolean deleteCache(final String fromUri) {
        if (null == cache || null == fromUri || fromUri.length() == 0 || !CachePreferences.isEnabled())
            return false;
        if (cache.isCached(fromUri)) {
            final String path = cache.getLocalPath(fromUri);
            if (null != path && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // On success the item goes back to READY and not downloaded, so a
                            // later download fetches it again. The callback uses whichever map is
                            // in cache when it runs.
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.updateStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file that is already gone just resets the item to not downloaded and
                    // READY, without any broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.updateStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;

    }

    /**
     * Returns true when the item is already pending, already on disk, or a download was started.
     * It returns false for a null map, an empty key or disabled caching. The pending check comes
     * first, so a repeat request neither restarts the download nor counts it twice.
     */
    public final boolean download(final String from, boolean overwrite, boolean autoplay, PendingIntent intent){
        // nothing to do if the item is already pending
        if (isPending(from))
            return true;
        // download using the file downloader, and ensure that we only get audio
        if (null == cache || null == from || from.length() == 0)
            return false;
        // Without overwrite, a cached item is served from disk only if its file exists; a cached
        // item whose file is gone falls through and is downloaded again.
        if (!overwrite && cache.isCached(from)){
            // don't re-download, return that the item is in the cache (check that it is there first)
            final String local = cache.getLocalPath(from);
            File file = new File(local);
            if (file.exists()) {
                // mark the item as ready
                cache.updateStatus(from, CacheItem.CacheItemStatus.READY);

                android.content.Intent alreadyInCacheIntent = new android.content.Intent();
                alreadyInCacheIntent.setAction(ACTION_ALREADY_IN_CACHE);
                alreadyInCacheIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", from);
                alreadyInCacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH", local);
                broadcastManager.sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }
        // The service enters the foreground before the downloader starts, so a notification is
        // shown while downloads run. Each started download adds one to the count, and each ending
        // broadcast takes one away.
        if (CachePreferences.isEnabled()) {
            // create and display the notification for the downloads.
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // increment the number of downloads
            activeDownloads++;
            // set the notification to be in the foreground
            startForeground(R.id.audio_download_notification, notification);
            cache.updateStatus(from, CacheItem.CacheItemStatus.QUEUED);
            // make sure that all folders needed to store the content exist
            new File(cache.getDirectory()).mkdirs();

            // The local path is created and stored in the map before the intent reads it back with
            // getLocalPath.
            String local = cache.createLocalPath(from);
            cache.setLocalPath(from, local);

            android.content.Intent downloadIntent = new android.content.Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", from);
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TO_PATH", cache.getLocalPath(from));
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY", autoplay);
            // The current file at start time travels with the download and comes back in
            // AUDIO_CACHE_FILENAME, so the receiver can tell whether the current file changed in
            // the meantime.
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != intent)
                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUTOPLAY_INTENT", intent);
            // The downloader is always told OVERWRITE false; the overwrite parameter only decides
            // whether the on-disk check above is skipped.
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.OVERWRITE", false);
            ArrayList<String> types = new ArrayList<>();
            types.add("text/html");
            downloadIntent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps051.extra.UNACCEPTABLE_MIME_TYPES", types);
            startService(downloadIntent);
            // add 'from' to a pending downloads list. When the downloader does its job, this list is checked
            // and the item is removed from the list.
            addPending(from);
            // The key is added after startService; a DOWNLOADING broadcast adds it too, and the
            // set holds it only once.
            return  true;
        }
        return false;
    }

    /**
     * Requests the item without overwrite and without autoplay.
     */
    public final boolean requestDownload(final String from){
        return download(from, false, false, null);
    }

    /**
     * Returns false for a null key or when there are no pending downloads.
     */
    final boolean isPending(final String from) {
        return (null != pendingDownloads) && from != null && pendingDownloads.contains(from);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader's CANCELLED
     * broadcast then updates the status and counters in FileDownloaderReceiver.
     */
    public final void cancelDownload(final String from){
        if (null == cache || null == from || from.length() == 0)
            return;
        CacheItem.CacheItemStatus status = cache.getStatus(from);
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
            android.content.Intent downloadIntent = new android.content.Intent("com.E.L.I.lab.dev3939.andapps051.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FROM_URI", from);
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            startService(downloadIntent);
        }
    }

    /**
     * Switching to the current name does nothing. With no current file, the new file is selected
     * with update true, so items already in memory are merged into it. Otherwise the current map
     * is registered and saved under its name, then the new file is selected without merging, so
     * each file keeps its own items. Example: with "a" current, switchCache("b") saves a's map to
     * "a", then uses b's registered map or starts loading "b".
     */
    public final void switchCache(final String filename){
        if (0 < filename.length()) {
            if (null != cache) {
                if (filename.equals(currentFile))
                    return;

                if (null == currentFile || currentFile.length() <= 0) {
                    // no current file: select the new cache and merge the existing data into it
                    selectCache(filename, true);
                    return;
                }
                // register and save the current cache before switching
                registerCache(currentFile, cache);

                persist(currentFile);
            }
            selectCache(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is created for each bind. onUnbind returning true asks the system to
        // call onRebind when clients bind again.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate registers each receiver only when its field is null, so each instance registers
        // a receiver once; onDestroy clears the fields again.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // register a notification channel for the download notification


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW keeps the download notification silent, and VISIBILITY_SECRET keeps
            // it off the lock screen.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // no badge, lights or vibration
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // downloaded files go to the app's cache directory
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
        // create the cache
        if (null == cache || AudioCacheMap.EMPTY == cache) {
            // The field initialiser has already built a map, so only a null map or the shared
            // EMPTY map is replaced here. The status listener, which the initialiser could not
            // attach, is then set.
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // register receivers for the downloader component
        if (null == downloaderReceiver) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // register receivers for the cache saver
        if (null == saverReceiver) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as null and are set to "" when their receivers
                // are registered.
                savingFile = "";
            }
        }
        // register receivers for the cache loader
        if (null == loaderReceiver) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // register receiver for updater
        if (null == updaterReceiver) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Receivers are removed before the final save, so this instance does not receive the saver's
     * result. savingFile is reset first, so startSave accepts currentFile. The map is saved before
     * its listeners and the cache field are cleared.
     */
    @Override
    public void onDestroy() {
        // unhook broadcast listeners
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save uses the map still held in cache; clearing cache afterwards leaves the
        // ActiveCache methods on their null paths.
        saveIfChanged();
        if (null != cache) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


}
