/*
 * Keeps the items in stored order plus shuffleOrder, a permutation from play positions to item
 * indices; advance and previous turn the current index into a position with positionOf, step, and
 * turn it back with indexAt, so one code path serves both orders. PlaylistExpander gathers items
 * from string arrays, optionally fetching .m3u and .pls files over HTTP on the calling thread, and
 * another thread can cancel it through volatile flags and by disconnecting its live connection.
 * PlaylistLoader writes a playlist to an app-private JSON file and reads it back; once its state
 * is CANCELLED it stays so.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the current track, the play order (sequential or shuffled) and
 * the repeat mode. Built by a {@link PlaylistExpander}, saved and loaded by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSaveMode { AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String author;
    public String description;
    public String sourceUrl;
    public String category;

    private final List<AudioItem> items;
    /**
     * Play position to item index, used while the order is SHUFFLE.
     */
    private int[] shuffleOrder;
    private int currentIndex;

    /**
     * The given list is kept, not copied, and shuffleOrder is sized from it once, starting as the
     * identity 0..n-1.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        shuffleOrder = new int[items.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }
        // -1 marks an empty list: isValidIndex fails for it, so getCurrentItem returns null and
        // previous returns false.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlist holds no state shared between instances, so there is nothing to bring in step
     * before a playlist is reconciled with the audio service's one.
     */
    public static void syncState() {
    }

    /**
     * @return true if the track arrays hold a remote playlist (.m3u or .pls) that EXPAND fetches
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A missing type entry counts as "", which typeOf turns into REMOTE for an http(s)
            // file.
            if (isRemotePlaylist(typeOf(entry(types, i), files[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    static StreamType typeOf(String word, String file) {
        try {
            // Matches the word against the enum names ignoring case and surrounding spaces, so "
            // remote " gives REMOTE, while "" or any unknown word throws and falls through to the
            // guess by URL.
            return StreamType.valueOf(word.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return AudioItem.isHttpUrl(file) ? StreamType.REMOTE : StreamType.ASSET;
        }
    }

    static boolean isRemotePlaylist(StreamType type, String file) {
        // Assets are never fetched, whatever their extension.
        if (type == StreamType.ASSET || file == null) {
            return false;
        }
        String path = file.replaceAll("[?#].*", "").toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String entry(String[] array, int index) {
        // Gives "" instead of null for a missing array or a short one, so the track arrays may
        // differ in length and typeOf never sees null.
        return (array != null) && (index < array.length) && (array[index] != null) ? array[index] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays; the loader relies on this
        // when a saved index no longer fits.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return (item == null) ? -1 : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        // Linear scan that returns the first match; a null uri matches an item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            if ((uri == null) ? itemUri == null : uri.equals(itemUri)) {
                return i;
            }
        }
        return -1;
    }

    private int positionOf(int index) {
        // In SEQUENTIAL order position and index are equal; in SHUFFLE order it searches the
        // permutation.
        if (order != PlaylistOrder.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // The permutation is read only in SHUFFLE order, so one drawn while SEQUENTIAL stays
        // unused until the order changes.
        return (order == PlaylistOrder.SHUFFLE) ? shuffleOrder[position] : position;
    }

    /**
     * Moves to the next track in play order. A track that ended stays current with ONE_TRACK;
     * the end of the list wraps to the start only with ALL_TRACKS.
     *
     * @return false at the end of the list, where the current index is kept
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK; a MANUAL advance still moves on.
        if (isValidIndex(currentIndex) && (reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // Example in SHUFFLE order with shuffleOrder [2,0,1] and current index 0: positionOf gives
        // 1, the next position is 2, and indexAt(2) makes item 1 current.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // With three items, position 3 is past the end; only ALL_TRACKS wraps it to position
            // 0, the first item in play order.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the end only with ALL_TRACKS.
     *
     * @return false at the start of the list, where the current index is kept
     */
    public boolean previous() {
        if (!isValidIndex(currentIndex)) {
            return false;
        }
        // Same mapping as advance, one step back; ONE_TRACK has no effect here.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position in play order, which under SHUFFLE is item
            // shuffleOrder[size - 1], not necessarily the last stored item.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Draws a new shuffle order that starts with the current track.
     */
    public void shuffle() {
        // Fisher-Yates: each slot i, from the end down, swaps with a random slot in 0..i, so every
        // permutation is equally likely.
        for (int i = shuffleOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = swap;
        }
        // Swaps the current index into position 0 so the current track stays first; with
        // currentIndex -1 nothing matches and the drawn order is kept as it is.
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                shuffleOrder[i] = shuffleOrder[0];
                shuffleOrder[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * @return true if other is the same list (same id), whatever its tracks and current track
     */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same list.
        return (other != null) && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return true if other is a playlist with the same id and the same tracks in the same order
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Items are compared pairwise in stored order, so the same tracks in another order do
            // not match.
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if other already follows this list's play order, so it needs no shuffle of its own
     */
    public boolean hasSameOrder(Playlist other) {
        // The permutations are compared even in SEQUENTIAL order, so lists differing only in an
        // unused shuffleOrder are not treated as having the same order.
        return (other == this) || (matches(other) && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /**
     * Builds a playlist from the four track arrays of a screen: entry i of each is one track's
     * file (an asset path or an http(s) URL), title, description and type (a StreamType name).
     */
    public static class PlaylistExpander {

        public String id;
        public String folder;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
        public String author;
        public String description;
        public String sourceUrl;
        public String category;

        /**
         * Shared by every add call, so fromResources and expand can be chained and their tracks
         * are appended in call order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags and the connection are volatile because cancel and the is-methods may run on
         * another thread while addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds the tracks of the given array resources as they are, without fetching anything.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            // Passes expand as false, so a .m3u or .pls URL is added as a track itself.
            addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Adds the tracks, fetching each remote playlist and adding its entries in its place.
         * Blocks while fetching.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            addTracks(files, titles, descriptions, types, true);
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // started stays true afterwards, so isPending is false from the first add call on.
            started = true;
            running = true;
            // The loop stops at the first cancel or failed fetch; the entries not yet reached are
            // never added, and build then returns null.
            for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                StreamType type = typeOf(entry(types, i), files[i]);
                // Only remote playlists are fetched; every other entry, streams included, is added
                // from the arrays as it is.
                if (expand && isRemotePlaylist(type, files[i])) {
                    try {
                        fetch(files[i], type, entry(titles, i), entry(descriptions, i));
                    } catch (IOException e) {
                        // Covers an HTTP error, a malformed URL, a read failure and a playlist
                        // with no entries, all thrown by fetch.
                        failed = true;
                    } catch (RuntimeException e) {
                        // cancel() disconnects mid-request, which the connection may report so
                        if (!cancelled) {
                            // Without a cancel, a runtime error is not swallowed and reaches the
                            // caller.
                            throw e;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            running = false;
        }

        private void fetch(String url, StreamType type, String title, String itemDescription) throws IOException {
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            // Published before the request so cancel can disconnect it, and cleared in finally so
            // cancel never touches a finished connection.
            connection = http;
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            String text;
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, e.g. 204 or 404, fails the whole expansion.
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                text = new String(readAll(http.getInputStream()), "UTF-8");
            } finally {
                http.disconnect();
                connection = null;
            }
            // Entry number to URL and title; an .m3u numbers its entries in the order they come.
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            // The format is chosen only by the URL's extension after cutting query and fragment;
            // anything not .pls is read as m3u.
            boolean pls = url.replaceAll("[?#].*", "").toLowerCase(Locale.US).endsWith(".pls");
            String extinfTitle = null;
            // Splits on CRLF, LF or a lone CR, so line endings from any platform give the same
            // lines.
            for (String line : text.split("\r?\n|\r")) {
                line = line.trim();
                if (pls) {
                    int equals = line.indexOf('=');
                    String key = (equals > 0) ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                    for (int field = 0; field < 2; field++) {
                        String name = (field == 0) ? "file" : "title";
                        // Only "file" or "title" followed by digits counts: "file2" fills field 0
                        // of entry 2 and "title2" field 1, while "numberofentries" and "length2"
                        // are skipped.
                        if (key.startsWith(name) && key.substring(name.length()).matches("\\d+")) {
                            Integer number = Integer.valueOf(key.substring(name.length()));
                            // File and Title lines for one number may come in any order; they fill
                            // the two slots of the same entry.
                            if (!entries.containsKey(number)) {
                                entries.put(number, new String[2]);
                            }
                            // A later line with the same key overwrites the earlier value.
                            entries.get(number)[field] = line.substring(equals + 1).trim();
                        }
                    }
                } else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Artist - Song" gives "Artist - Song", kept only for the next
                    // URL line.
                    extinfTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && !line.startsWith("#")) {
                    entries.put(entries.size(), new String[] {new URL(base, line).toString(), extinfTitle});
                    extinfTitle = null;
                }
            }
            int added = 0;
            // The TreeMap iterates by number, so .pls entries come in numeric order, File10 after
            // File2, whatever order the lines had.
            for (String[] entry : entries.values()) {
                // A Title line with no matching File line leaves entry[0] null, and that entry is
                // dropped.
                if ((entry[0] != null) && (entry[0].length() > 0)) {
                    // An entry without its own title takes the title of the array entry that named
                    // the playlist; all its entries share that entry's description and type.
                    String entryTitle = (entry[1] != null) && (entry[1].length() > 0) ? entry[1] : title;
                    items.add(new AudioItem(entry[0], entryTitle, itemDescription, type));
                    added++;
                }
            }
            if (added == 0) {
                // An empty or unrecognised playlist counts as a failed fetch.
                throw new IOException("no tracks in " + url);
            }
        }

        /**
         * @return the playlist, or null if the expansion was cancelled or a remote playlist
         *         could not be fetched
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The items are copied, so tracks added to this expander later do not change a
            // playlist already built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.saveMode = saveMode;
            playlist.author = author;
            playlist.description = description;
            playlist.sourceUrl = sourceUrl;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local because fetch may set the field to null in between;
            // disconnecting makes a blocked connect or read in the fetching thread end with an
            // exception.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before the first add call and before any cancel.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to a private JSON file with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to cancel a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final: once set, no later step of load or save overwrites it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist leaves the loader FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // A loader cancelled before load began returns here without reading the file.
            if (isCancelled()) {
                return;
            }
            String text;
            try {
                text = new String(readAll(context.openFileInput(fileName)), "UTF-8");
            } catch (IOException e) {
                // FAILED is set before rethrowing so the state matches the error the caller sees.
                setState(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> loaded = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Optional fields use optString with a null fallback: Android's JSONObject.put
                    // removes the key for a null value, so fields saved as null come back as null.
                    // The type is required, and an unknown name throws IllegalArgumentException.
                    AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null), StreamType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    loaded.add(item);
                }
                Playlist result = new Playlist(loaded);
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.order = PlaylistOrder.valueOf(json.getString("order"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.saveMode = PlaylistSaveMode.valueOf(json.getString("saveMode"));
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.sourceUrl = json.optString("sourceUrl", null);
                result.category = json.optString("category", null);
                JSONArray shuffle = json.getJSONArray("shuffleOrder");
                // Copies up to the shorter of the saved array and the item count; a shorter saved
                // array leaves the identity tail in place.
                for (int i = 0; (i < shuffle.length()) && (i < result.shuffleOrder.length); i++) {
                    result.shuffleOrder[i] = shuffle.getInt(i);
                }
                // A saved index outside the loaded items is ignored, so the playlist then starts
                // at item 0.
                result.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                playlist = result;
                setState(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
            }
        }

        /**
         * @return the playlist read by load, or null if it did not finish
         */
        public Playlist read(Context context) {
            // A playlist given to the constructor is returned only after a successful load or save
            // has set FINISHED.
            return (state == LoaderState.FINISHED) ? playlist : null;
        }

        /**
         * Needs a loader built with a playlist; the no-argument constructor leaves none to save.
         */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            OutputStream out = null;
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray shuffle = new JSONArray();
                for (int index : playlist.shuffleOrder) {
                    shuffle.put(index);
                }
                // Taken as the save time, written into the file and also kept in timestamp for the
                // caller.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp).put("id", playlist.id).put("folder", playlist.folder)
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("saveMode", playlist.saveMode.name()).put("author", playlist.author)
                        .put("description", playlist.description).put("sourceUrl", playlist.sourceUrl)
                        .put("category", playlist.category).put("currentIndex", playlist.currentIndex)
                        .put("shuffleOrder", shuffle).put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name, and the file is readable
                // only by this app.
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    // Closed on every path, including after a failed write.
                    out.close();
                }
            }
        }
    }

    /**
     * Reads until end of stream and always closes it, even on a read error, so the caller hands
     * the stream over; an empty stream gives an empty array.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
