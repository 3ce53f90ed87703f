package tv.belsario.utils;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under the caller's tag.
 */
public final class Logger {

    public enum TYPE {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    private static final String LOG_TAG = "Logger";

    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * Reports a state that should never happen, with the stack of the caller.
     */
    public static void wtf() {
        Log.e(LOG_TAG, "Unexpected state", new Throwable());
    }

    /**
     * Logs an action (such as a LogActionTag) with its message at the given level; a non-null
     * throwable is logged with it.
     */
    public static void log(String tag, Throwable t, String action, String msg, TYPE type) {
        String text = "[" + action + "] " + msg;
        switch (type) {
            case VERBOSE:
                Log.v(tag, text, t);
                break;
            case DEBUG:
                Log.d(tag, text, t);
                break;
            case INFO:
                Log.i(tag, text, t);
                break;
            case WARNING:
                Log.w(tag, text, t);
                break;
            default:
                Log.e(tag, text, t);
                break;
        }
    }
}
