package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Where the library's work runs: the UI thread (posted, optionally delayed) or background threads
 * (at once, delayed or periodic).
 */
public final class AsyncManager {

    // Daemon threads, so that pending work does not keep the process alive.
    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncManager");
            thread.setDaemon(true);
            return thread;
        }
    };
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(DAEMON);
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, DAEMON);
    private static Handler sUiHandler;

    private AsyncManager() {
    }

    private static synchronized Handler ui() {
        Looper main = Looper.getMainLooper();
        if (sUiHandler == null || sUiHandler.getLooper() != main) {
            sUiHandler = new Handler(main);
        }
        return sUiHandler;
    }

    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the runnable to the UI thread, also when called on it.
     */
    public static void runOnUI(Runnable runnable) {
        ui().post(runnable);
    }

    public static void runOnUIDelayed(Runnable runnable, long delayMillis) {
        ui().postDelayed(runnable, delayMillis);
    }

    /**
     * Drops the runnable if it is still waiting to run on the UI thread.
     */
    public static void cancelUIRunnable(Runnable runnable) {
        ui().removeCallbacks(runnable);
    }

    public static Future<?> runInBackground(Runnable runnable) {
        return BACKGROUND.submit(runnable);
    }

    public static Future<?> scheduleTask(Runnable runnable, long delay, TimeUnit unit) {
        return SCHEDULER.schedule(runnable, delay, unit);
    }

    public static Future<?> scheduleTaskAtFixedRate(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        return SCHEDULER.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }
}
