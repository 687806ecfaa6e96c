package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * The frame every screen extends: it sets the screen's layout, makes its toolbar the action bar,
 * hands the toolbar's colours to the screen, shows the Up button and goes up to the home screen,
 * and asks the screen to load its ad once it is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || getUpIntent() != null)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        handler.post(delayedAdLoad);
    }

    /**
     * The screen has set up its views: the toolbar's colour goes to it as the swatch. The
     * foreground is -1, so the screen takes it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }
        }
        if (getHandleCustomWindowColor() && color != -1) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up: a detail activity goes back to whatever opened it; any other screen goes to its parent,
     * the home screen, when it is listed there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Intent upIntent = getUpIntent();
            if (upIntent != null) {
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The home screen's intent when the parent is reachable and lists this screen's class, else
     * null.
     */
    private Intent getUpIntent() {
        if (isParentReachable() && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
            return new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return null;
    }

    /**
     * Ends the screen's onCreateOptionsMenu(Menu). The frame adds no items of its own, whatever
     * addFrameItems says (every screen passes false).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Called once, after the screen is up. Screens call super, then load their ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout, which holds R.id.toolbar.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's colours: its background, and its foreground or -1 for none.
     */
    protected abstract void onToolbarSwatchReady(int statusBarColor, int foregroundColor);

    /**
     * Class names listed by the parent (the home screen); up goes there when this class is one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * A detail activity goes up by finishing.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the frame is to colour the status bar with the toolbar's colour too.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Names for analytics; this app sends none.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Tells whether the app's theme is a given one, by the theme's resource name.
     */
    public static class ThemeChecker {

        /**
         * True when the app theme's name contains themeName (any case): "material" for
         * AppTheme.Material.
         */
        public boolean check(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(themeName);
        }
    }
}
