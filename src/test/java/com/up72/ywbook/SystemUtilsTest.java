/*
 * Checks that SystemUtils.formatTime shows 185000 ms as 03:05 under several default time zones,
 * including one with a half-hour offset.
 */
package com.up72.ywbook;

import static org.junit.Assert.assertEquals;

import com.up72.ywbook.utils.SystemUtils;

import org.junit.Test;

import java.util.TimeZone;

public class SystemUtilsTest {

    @Test
    public void durationsReadTheSameInEveryTimeZone() {
        TimeZone before = TimeZone.getDefault();
        try {
            for (String zone : new String[]{"Asia/Shanghai", "America/St_Johns", "UTC"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                assertEquals(zone, "03:05", SystemUtils.formatTime("mm:ss", 185000));
            }
        } finally {
            // Restored in finally so that a failed assertion can't leave the changed zone in place
            // for later tests.
            TimeZone.setDefault(before);
        }
    }
}
