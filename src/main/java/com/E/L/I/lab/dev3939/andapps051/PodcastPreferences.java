package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps051.PodcastPreferences";
    private static final String STREAM_TYPE = "streamType";

    private PodcastPreferences() {
    }

    /**
     * How podcast tracks are played, stored by enum name; STREAM when nothing is stored.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
