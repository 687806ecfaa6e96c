/*
 * Fills an activity's ad layout with a centred placeholder TextView, styled from app resources and
 * replacing earlier children; refresh does nothing.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ads. It fills a screen's ad
 * space with a plain placeholder text, so one can see the space is there and held by this
 * stand-in.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Puts the placeholder into adLayout, in place of whatever it held.
     */
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_stand_in);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(ContextCompat.getColor(activity, R.color.ad_stand_in_background));
        placeholder.setTextColor(ContextCompat.getColor(activity, R.color.ad_stand_in_text));
        adLayout.removeAllViews();
        adLayout.addView(placeholder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The ad service would fetch new ads here; the stand-in has none to fetch.
     */
    public static void refresh() {
    }
}
