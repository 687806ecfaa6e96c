package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;

/**
 * The app's name, for texts such as "Listening to ..." when nothing is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's name (its manifest label); it is only ever passed to
     * getAppName.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name from the id getAppNameId gave.
     */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
