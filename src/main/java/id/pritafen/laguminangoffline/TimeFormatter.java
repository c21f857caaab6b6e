/*
 * Turns a millisecond playback position into a minutes:seconds label.
 */
package id.pritafen.laguminangoffline;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns the time in milliseconds as "m:ss" (minutes are not capped at 59).
     */
    public static String format(int ms) {
        // Integer division drops the fraction. For example, 125999 ms gives 125 s, shown as
        // "2:05".
        int seconds = ms / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
