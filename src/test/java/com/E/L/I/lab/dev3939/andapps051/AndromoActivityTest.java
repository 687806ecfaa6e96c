/*
 * Checks, under Robolectric, that a screen reached from the home screen shows the Up button, and
 * that pressing it starts HomeActivity and finishes the screen.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * Shared test helper, closed after every test.
     */
    private final ScreenTestSupport s = new ScreenTestSupport();

    @After
    public void tearDown() {
        s.close();
    }

    /** A screen the home screen lists shows Up, which goes back to the home screen. */
    @Test
    public void upGoesBackToTheHomeScreen() {
        Audio104405 screen = s.open(Audio104405.class);
        // Up is shown when the DISPLAY_HOME_AS_UP bit is set among the action bar's display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A true return means the screen handled the Up item itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
