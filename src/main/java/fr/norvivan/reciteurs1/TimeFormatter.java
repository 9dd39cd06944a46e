/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package fr.norvivan.reciteurs1;

import java.util.Locale;

/** Formats a time in ms as "m:ss"; past an hour the minutes keep counting ("75:03"). */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Integer division drops the partial second: 61999 ms gives 61 s, shown as 1:01.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
