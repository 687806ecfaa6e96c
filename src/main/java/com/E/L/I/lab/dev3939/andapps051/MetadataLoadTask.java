/*
 * Fetches a stream server's status page in doInBackground, parses it, and hands the result to the
 * callback in onPostExecute. doInBackground can only return the info, so on failure it leaves the
 * stream URL and an error code in fields for onPostExecute to report. parse depends only on the
 * page text and returns null for anything that is not a status page.
 */
package com.E.L.I.lab.dev3939.andapps051;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "7.html" at the root of the
 * stream's host and port. Its body is one line of comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song title (which may itself hold commas), e.g.
 * {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}.
 * <p>
 * The callback gets the status, or on a failure first onError with the stream URL and one of the
 * codes below, then ShoutcastInfo.empty(). A cancelled task calls nothing.
 */
class MetadataLoadTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server answered, but not with a status page */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No answer: bad URL, no connection, timeout or read error */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error status, e.g. 404 */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Used for both connecting and reading, so a silent server fails after at most 15 s per phase,
     * as ERROR_NO_ANSWER.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    interface Callback {
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * @param url the stream URL whose status page failed; screens keep it to skip that
         *            stream next time
         */
        void onError(String url, int errorCode);
    }

    private final Callback callback;
    private String uri;
    /**
     * Set only on a failure path; onPostExecute reads it only when the result is null.
     */
    private int errorCode;

    MetadataLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Kept for onError, which reports the stream URL and not the status page URL.
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast answers a non-browser agent with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                // Only 200 counts; any other status, e.g. 404, fails.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                page = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NO_ANSWER;
            return null;
        }
        // Parsed after disconnect, so the connection is never held open while parsing.
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(uri, errorCode);
            // The callback always gets onInfoLoaded, with an empty info after an error, so a
            // screen can clear what it shows.
            info = ShoutcastInfo.empty();
        }
        callback.onInfoLoaded(info);
    }

    /**
     * @return the status the page's text gives, or null when it is not a status page
     */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped first, so the example page becomes "3,1,10,100,2,128,Artist - Song".
        // The limit of 7 leaves further commas inside the title: "...,128,A, B" gives a title of
        // "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas, as in an error page or ordinary HTML, means it is not a status
        // page.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // All six numbers must parse; e.g. "3,x,10,..." is rejected.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Arguments follow the page's order: current, status, peak, max and unique listeners,
        // bitrate, title.
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], values[6].trim());
    }
}
