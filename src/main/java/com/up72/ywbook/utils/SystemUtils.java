/*
 * Formats millisecond durations as clock text.
 */
package com.up72.ywbook.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SystemUtils {

    /**
     * Formats a duration in ms with a date pattern such as "mm:ss", the same in every time zone.
     */
    public static String formatTime(String pattern, long milli) {
        // A new formatter on every call, since SimpleDateFormat instances must not be shared
        // across threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // UTC keeps the zone offset out, so 65000 ms with "mm:ss" gives "01:05"; with "mm:ss"
        // hours wrap, so 3665000 gives "01:05" too.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milli));
    }
}
