/*
 * Keeps per-URI cache state (status, downloaded flag, local path, progress) in a concurrent map
 * and persists it as one JSON object keyed by URI. Readers never get null: a missing or null key
 * yields CacheItem.empty(). Writers create the entry on first use through obtain. save writes the
 * whole map to a private file, and load rebuilds it with no delete listener attached.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. Status changes go to statusListener; files
 * the map drops (replaced by a new local path, or duplicated by a merge) are deleted and the
 * outcome goes to deleteListener.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String fromUri, String local, boolean success);
    }

    /**
     * A shared instance with no delete listener, so files it drops are deleted without any report.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Directory that holds the downloaded files; AudioCacheService sets it when it is created. */
    static String directory = "";

    CacheDeleteListener deleteListener;
    ActiveCache.AudioCacheStatusListener statusListener;

    /**
     * ConcurrentHashMap allows access from several threads but rejects null keys, which is why the
     * readers check for null before a lookup; writers must not be given a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String key) {
        // A null key is never present and gives false.
        return null != key && items.containsKey(key);
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = null == key ? null : items.get(key);
        return null == item ? CacheItem.empty() : item;
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    public boolean isCached(String key) {
        return getCacheItem(key).downloaded;
    }

    /**
     * The local path of the item keyed key. A string that is no key, such as an item's own
     * localPath, is already a path and is returned as it is.
     */
    public String getLocalPath(String key) {
        return hasItem(key) ? items.get(key).localPath : key;
    }

    /**
     * A replaced local file is deleted, since nothing refers to it any more.
     */
    public void setLocalPath(String key, String path) {
        CacheItem item = obtain(key);
        // For example, replacing "a.mp3" with "b.mp3" deletes a.mp3. Setting the same path again,
        // or setting the first path, deletes nothing.
        if (item.localPath.length() > 0 && !item.localPath.equals(path))
            delete(key, item.localPath);
        item.localPath = path;
    }

    /**
     * A new path in the cache directory for the key's file, unique per call, keeping the URI's
     * file extension.
     */
    public String createLocalPath(String key) {
        // getFileExtensionFromUrl gives "mp3" for a URI ending in "/song.mp3" and an empty string
        // when the URI has no extension, in which case no dot is added.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // The name is the key's hash in hex, an underscore, then the current time in hex, for
        // example "7f3a21_18c4f2a9b10.mp3".
        String name = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public void setDownloaded(String key, boolean value) {
        obtain(key).downloaded = value;
    }

    public void updateStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = obtain(key);
        // Only a real change is reported, so setting the same status twice fires the listener
        // once.
        if (item.status != status) {
            item.status = status;
            if (null != statusListener)
                statusListener.onStatusChanged(key, status);
        }
    }

    public void updateProgress(String key, int value) {
        obtain(key).progress = value;
    }

    /**
     * Takes in the other map's items. An item here stays only when it is downloaded and the other's
     * is not; when both are downloaded to different files, the file of the one dropped is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Example: if mine is downloaded and theirs is not, mine stays. If mine is not
            // downloaded, theirs replaces it. If both are downloaded, theirs wins, and mine's file
            // is deleted when the paths differ. A key absent here is simply added.
            if (null == mine || theirs.downloaded || !mine.downloaded) {
                if (null != mine && mine.downloaded && !mine.localPath.equals(theirs.localPath))
                    delete(entry.getKey(), mine.localPath);
                // The other map's CacheItem object itself is stored, so both maps hold the same
                // instance afterwards.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Reads the map saved under filename in the app's private files; throws FileNotFoundException
     * when there is none.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException when the file is absent, and load passes it
        // on to the caller.
        JSONObject json = new JSONObject(new String(Playlist.readAll(context.openFileInput(filename)), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            // Each entry needs all four fields. A missing one makes the getters throw
            // JSONException, and an unknown status name makes valueOf throw
            // IllegalArgumentException.
            CacheItem item = map.obtain(key);
            item.status = CacheItem.CacheItemStatus.valueOf(value.getString("status"));
            item.downloaded = value.getBoolean("downloaded");
            item.localPath = value.getString("localPath");
            item.progress = value.getInt("progress");
        }
        return map;
    }

    public void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("localPath", item.localPath)
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file. try-with-resources closes the stream even when the
        // write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            // An unknown key gets a fresh CacheItem stored at once, so every setter writes into
            // the map.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void delete(final String key, final String path) {
        // A path with no file behind it is skipped, and the listener hears nothing.
        if (!new File(path).exists())
            return;
        // The deletion runs as a DeleteFileTask. The listener, if set, gets the key, the path and
        // whether the task succeeded.
        new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            @Override
            public void onResult(boolean success) {
                if (null != deleteListener)
                    deleteListener.onDeleteResult(key, path, success);
            }
        }).execute(path);
    }
}
