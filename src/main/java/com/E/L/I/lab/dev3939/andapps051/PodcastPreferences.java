/*
 * Gives podcast settings through static lookups that take a Context, and the private constructor
 * keeps the class from being instantiated.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;

/**
 * The user's podcast settings. The app has no settings screen, so each setting keeps its default.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * How podcast tracks are played: STREAM.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
