package tv.belsario.utils;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The first max characters of s (all of s if shorter; null stays null).
     */
    public static String subString(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * A time in milliseconds (the unit of the sync status positions and durations its callers
     * pass) as "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String getDisplayTimeText(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
