/*
 * Returns one process-wide CurrentDeviceModel, creating it on the first call through
 * double-checked locking.
 */
package tv.belsario.model.session.device;

import androidx.annotation.VisibleForTesting;

/**
 * Lazily builds one shared model, a ReconnectingDeviceModel. setInstance replaces it without
 * locking, for tests.
 */
public class CurrentDeviceModelFactory {

    /**
     * Volatile lets the unlocked first check see an instance fully built by another thread.
     */
    public static volatile CurrentDeviceModel sInstance;
    public static Object lock = new Object();

    public static CurrentDeviceModel getInstance() {
        if (sInstance == null) {
            synchronized (lock) {
                // Rechecks so a thread that waited on the lock doesn't build a second model.
                if (sInstance == null) {
                    sInstance = new ReconnectingDeviceModel();
                }
            }
        }
        return sInstance;
    }

    @VisibleForTesting
    public static void setInstance(CurrentDeviceModel deviceModel) {
        sInstance = deviceModel;
    }
}
