package com.E.L.I.lab.dev3939.andapps051;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsPositionsInMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
