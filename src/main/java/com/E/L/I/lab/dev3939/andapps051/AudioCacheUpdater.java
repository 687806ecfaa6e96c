/*
 * Handles one request at a time on its worker thread. Edits go to the map held in memory when one
 * is registered for the filename, so that map and the saved file end up with the same entry. The
 * reply copies every extra of the request.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current file: in its registered map if one is in memory, else in
 * the map read from the file (a new one if there is none), and saves that file. Broadcasts SAVED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            // Without a registered map the file is read fresh. A missing file starts an empty map,
            // which save then writes as a new file.
            if (null == map) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setLocalPath comes first: if the key already had a different file, that file is
            // deleted. A map read from the file has no delete listener, so that outcome goes
            // unreported.
            map.setLocalPath(key, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.PATH"));
            map.setDownloaded(key, true);
            // The map's status listener, if any, is notified only when the status was not
            // DOWNLOADED already.
            map.updateStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Any failure in reading, parsing or saving sends ERROR instead of SAVED.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
