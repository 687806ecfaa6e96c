/*
 * Resolves theme attributes of a Context into resource ids, colours and wrapped contexts, through
 * static helpers. The colour readers use a one-element TypedArray and recycle it.
 * getAttrResourceId resolves through a TypedValue, and its result can be passed to
 * getThemedContext.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from theme attributes. The screens use it for the toolbar theme
 * (R.attr.toolbar_theme) their music controls take their colours from.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the attribute refers to in the context's theme, 0 if it has none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With true, resolveAttribute follows references through to a final value. It returns
        // false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme applied on top of its own.
     */
    public static Context getThemedContext(Context context, int themeId) {
        // The wrapper leaves the given context unchanged.
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        // The colour is read before recycle, because the array must not be used after it.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }

    /**
     * The colour the attribute gives in the context's theme, 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // 0 is a fully transparent colour, so a missing attribute draws nothing instead of
        // failing.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
