/*
 * Reads the named cache file into a map on the IntentService worker thread, one request at a time.
 * It registers that map with AudioCacheService under the same name and reports the outcome by
 * local broadcast.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the private file FILENAME and registers it with
 * AudioCacheService.registerCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps051.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A malformed file, such as bad JSON, a missing field or a status name no enum
            // constant matches, reports ERROR, and no map is registered.
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so a receiver can match the reply to its
        // request.
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps051.AudioCacheLoader.broadcast." + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
