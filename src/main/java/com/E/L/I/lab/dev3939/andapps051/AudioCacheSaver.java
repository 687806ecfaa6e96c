/*
 * Writes a map that AudioCacheService holds in memory back to its private file. The write runs on
 * the IntentService worker thread, one request at a time. The result goes out as a local broadcast
 * that carries only the filename, not the request's other extras.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.registerCache) to that private
 * file, then broadcasts SAVED, CANCELLED when no map is registered for it, or ERROR, with FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate happens before any request is handled. The
        // notification uses the "audio_cache" channel with the system download icon.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // A filename with no registered map is not an error: nothing is written and CANCELLED is
        // sent.
        String result = "CANCELLED";
        try {
            if (null != map) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
