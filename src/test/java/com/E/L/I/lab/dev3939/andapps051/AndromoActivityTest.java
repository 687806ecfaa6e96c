package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the audio screens write it, with a parent list the test sets. */
    public static class Screen extends AndromoActivity {
        static String[] parentClassNames;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int statusBarColor, int foregroundColor) {
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parentClassNames;
        }

        @Override
        protected boolean isParentReachable() {
            return new ThemeChecker().check(this, "material");
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    @Test
    public void upGoesToTheHomeThatListsTheScreen() {
        Screen.parentClassNames = new String[]{"other.Screen", Screen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        Screen.parentClassNames = new String[]{"other.Screen"};
        Screen unlisted = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(0, unlisted.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(unlisted.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
