/*
 * Checks that TimeFormatter.format adds an hours field once a millisecond position reaches one
 * hour.
 */
package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    /** The screens' tests show "m:ss"; a position from one hour on also shows its hours. */
    @Test
    public void formatsHoursFromOneHourOn() {
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
