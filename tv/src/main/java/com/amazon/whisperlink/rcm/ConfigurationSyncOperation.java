/*
 * Keeps a remote configuration manager refreshed on a randomized schedule that survives process
 * restarts. Each attempt is guarded by an in-progress flag, and its outcome arrives through
 * listener callbacks that all end in registerLastSyncTime, which clears the flag, stores the next
 * due time in default SharedPreferences and arms a Timer for it. The constructor resumes from that
 * stored time. Network events force an immediate attempt until some configuration has been
 * received, and sync() runs an on-demand attempt whose listener is then told about every completed
 * attempt.
 */
package com.amazon.whisperlink.rcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tv.belsario.repackaged.ConfigurationListener;
import tv.belsario.repackaged.ConfigurationManager;
import tv.belsario.repackaged.ConfigurationSnapshot;

public class ConfigurationSyncOperation {
    private static final String TAG = ConfigurationSyncOperation.class.getSimpleName();

    /**
     * SharedPreferences key holding the absolute wall-clock time in milliseconds when the next
     * sync is due.
     */
    static public final String KEY_NEXT_EXPECTED_SYNC_MILLIS = "nextExpectedSyncMillis";

    //constants to decide the failure interval when server is busy or client is throttled
    static public final String KEY_SYNC_FAILED_INTERVAL_DIVISOR = "configSyncFailedIntervalDivisor";
    /**
     * After a failure or throttle, the random interval is divided by this, so retries come sooner
     * than regular refreshes.
     */
    static public final int DEFAULT_SYNC_FAILED_INTERVAL_DIVISOR = 3;

    // each request gets assigned a random sync time interval between [minInterval, maxinterval]
    static public final String KEY_SYNC_MIN_INTERVAL_MILLIS = "configSyncMinIntervalMillis";
    /**
     * Both interval bounds can be overridden by keys of the same name in the manager's own
     * configuration snapshot.
     */
    static public final long DEFAULT_SYNC_MIN_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);
    static public final String KEY_SYNC_MAX_INTERVAL_MILLIS = "configSyncMaxIntervalMillis";
    static public final long DEFAULT_SYNC_MAX_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(36, TimeUnit.HOURS);

    private ConfigurationManager mManager;
    /**
     * True when no attempt is in flight; it starts true so the first startSync can proceed.
     */
    private boolean isSyncFinished;
    private boolean mPeriodicSync;
    private Context mContext;
    private long minSyncInterval;
    private long maxSyncInterval;
    private int syncIntervalDivisor;
    /**
     * Latches to true once any non-empty configuration has been seen, and is never reset.
     */
    private boolean anySyncSucceeded;
    private Timer mTimer;
    private TimerTask mScheduledSyncTask;
    private RemoteConfiguration.Listener listener;

    /**
     * Sync a particular configuration manager
     *
     * @param manager      The configuration manager to sync
     * @param context      The Android context with which to talk to SharedPreferences
     * @param periodicSync True if a background sync shall be scheduled; false otherwise
     */
    public ConfigurationSyncOperation(ConfigurationManager manager, Context context, boolean periodicSync) {
        mManager = manager;
        mContext = context;
        mPeriodicSync = periodicSync;
        isSyncFinished = true;
        anySyncSucceeded = false;
        // Interval settings are read once here, so later configuration changes do not alter them
        // for this instance.
        JSONObject defaultConfigJson = mManager.getSnapshot().asJson();


        minSyncInterval = defaultConfigJson.optLong(KEY_SYNC_MIN_INTERVAL_MILLIS, DEFAULT_SYNC_MIN_INTERVAL_MILLIS);
        maxSyncInterval = defaultConfigJson.optLong(KEY_SYNC_MAX_INTERVAL_MILLIS, DEFAULT_SYNC_MAX_INTERVAL_MILLIS);
        syncIntervalDivisor = defaultConfigJson.optInt(KEY_SYNC_FAILED_INTERVAL_DIVISOR, DEFAULT_SYNC_FAILED_INTERVAL_DIVISOR);

        if (mPeriodicSync) {
            // With a stored configuration, a due time still in the future is honored instead of
            // syncing at startup; with none, or an overdue time, it syncs immediately.
            if (hasAnySyncSucceeded()) {
                long nextExpectedSyncTime = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getLong(KEY_NEXT_EXPECTED_SYNC_MILLIS, 0);
                if (nextExpectedSyncTime > System.currentTimeMillis()) {
                    // last scheduled sync in future. We'll sync after nextExpectedSyncTime
                    scheduleNextSync(nextExpectedSyncTime - System.currentTimeMillis());
                } else {
                    startSync();
                }
            } else {
                startSync();
            }
        }
    }

    /**
     * Treats a non-empty snapshot as proof of an earlier successful sync, so a configuration
     * cached from a previous run also counts.
     */
    private boolean hasAnySyncSucceeded() {
        if (!anySyncSucceeded) {
            JSONObject jsonObject = mManager.getSnapshot().asJson();
            if (jsonObject != null && jsonObject.length() > 0) {
                anySyncSucceeded = true;
            }
        }
        return anySyncSucceeded;
    }

    private synchronized void startSync() {
        // Overlapping requests from the timer, network events or sync() are dropped while one is
        // pending, and not queued.
        if (!isSyncFinished) {
            Log.info(TAG, "Last sync operation is not finished yet.");
            return;
        }
        // if there's a scheduled sync, there's no need to run it now.
        unScheduleNextSync();

        // Cleared here and set again only by registerLastSyncTime, which every callback below
        // calls.
        isSyncFinished = false;
        Log.info(TAG, "Start sync");
        // A new listener is added on each attempt; the result is reported through whichever
        // callback fires.
        mManager.addListener(new ConfigurationListener() {

            @Override
            public void onFailure(Exception exception) {
                Log.warning(TAG, "Synchronization failed", exception);
                registerLastSyncTime(false);
            }

            @Override
            public void onConfigurationUnmodified(final ConfigurationSnapshot freshConfig) {
                //This is an unchanged configuration
                Log.info(TAG, "Sync successful. Received an unmodified configuration");
                registerLastSyncTime(true);
            }

            @Override
            public void onConfigurationModified(final ConfigurationSnapshot newConfig) {
                //This is a new configuration
                Log.info(TAG, "Sync successful. Received a modified configuration");
                Log.debug(TAG, "New configuration:\n" + newConfig.asString());
                registerLastSyncTime(true);
                // Only a modified configuration is pushed to the listeners registered on
                // RemoteConfiguration; the other outcomes only reschedule.
                RemoteConfiguration.getInstance().configurationUpdated(newConfig.asString());
            }

            @Override
            public void onThrottle(long sinceLastUpdate) {
                //This call has been throttled by the service
                Log.warning(TAG, "Sync was throttled. Request ignored after exceeding frequency limit");
                registerLastSyncTime(false);
            }
        });
    }

    /**
     * Creates the Timer lazily and cancels any pending task first, so at most one scheduled sync
     * is pending. A fresh TimerTask is needed each time because a TimerTask cannot be scheduled
     * twice.
     */
    private void scheduleNextSync(long nextSyncTimeInterval) {
        Log.debug(TAG, "scheduleNextSync() time interval: " + nextSyncTimeInterval);
        if (mTimer == null) {
            mTimer = new Timer();
        }
        unScheduleNextSync();
        // start a new timer for next sync
        mScheduledSyncTask = new TimerTask() {
            @Override
            public void run() {
                startSync();
            }
        };
        mTimer.schedule(mScheduledSyncTask, nextSyncTimeInterval);

    }

    /**
     * The reference is kept after cancel; cancelling again is harmless.
     */
    private void unScheduleNextSync() {
        if (mScheduledSyncTask != null) {
            mScheduledSyncTask.cancel();
        }
    }

    /**
     * Example: min 12h, max 36h and nextDouble 0.5 give 12h + 0.5 × 24h = 24h after success, or
     * 24h / 3 = 8h after a failure or throttle with the default divisor.
     */
    private synchronized void registerLastSyncTime(boolean success) {
        isSyncFinished = true;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit();
        long currentTimeMillis = System.currentTimeMillis();
        final long interval = minSyncInterval + (long) (new Random().nextDouble() * (maxSyncInterval - minSyncInterval));//between minSyncInterval and maxSyncinterval
        // The due time is persisted with commit(), synchronously, so the constructor of a later
        // run can resume from it.
        long newSyncTime = currentTimeMillis + (success ? interval : interval / syncIntervalDivisor);
        editor.putLong(KEY_NEXT_EXPECTED_SYNC_MILLIS, newSyncTime);
        editor.commit();
        // Without periodic sync a successful attempt schedules nothing, but a failed one still
        // retries after the shortened interval.
        if (mPeriodicSync || !success) {
            scheduleNextSync(newSyncTime - currentTimeMillis);
            // some random delay before next sync
        }
        // The listener from sync() gets the current snapshot after every attempt, including
        // failures, where it may be the older configuration.
        if (listener != null) {
            listener.onConfigurationUpdated(mManager.getSnapshot().asString());
        }
    }

    public synchronized void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        // Only matters until some configuration exists; after that, network changes leave the
        // normal schedule alone.
        if (!hasAnySyncSucceeded() && networkStateSnapshot.isWifiOrEthernetOrMobileConnected()) {
            if (mScheduledSyncTask != null) {
                mScheduledSyncTask.cancel();
            }
            startSync();
        }
    }

    /**
     * Replaces any earlier listener; only the latest caller is notified.
     */
    public synchronized void sync(RemoteConfiguration.Listener listener) {
        this.listener = listener;
        startSync();
    }
}
