/*
 * Checks, through a device controller, whether the device and app respond, and delivers one
 * Boolean result or error to a callback. How deep the check goes depends on the controller's
 * responsiveness check level: level 3 chains isAnyAppRunning, isAppInstalled and isAppRunning,
 * level 1 asks only isAppRunning, and any other level succeeds with true at once. Every step
 * reports through the shared mCallback field and then clears it, so each action delivers at most
 * one result to the caller.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import java.lang.ref.WeakReference;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppStatusCheckCommand extends Command<Boolean> {

    // ------------------------------------------------------------------------
    //
    // Fields
    //
    // ------------------------------------------------------------------------

    public WeakReference<DeviceController> mController;
    /**
     * Marked volatile so that a write made on one thread is visible to controller callbacks
     * running on another.
     */
    public volatile ICommandCallback<Boolean> mCallback;

    // ------------------------------------------------------------------------
    //
    // Life Cycle
    //
    // ------------------------------------------------------------------------

    public AppStatusCheckCommand(DeviceController controller) {
        // Held weakly, so this command does not keep the controller reachable; every step calls
        // get() on it at the moment of use.
        mController = new WeakReference<>(controller);
    }

    // ------------------------------------------------------------------------
    //
    // Overridings: Command
    //
    // ------------------------------------------------------------------------

    @Override
    public void action(ICommandCallback<Boolean> callback) {
        // A null callback ends the action at once, with no controller query, since there is
        // nothing to report to.
        if(callback == null) {
            return;
        }
        mCallback = callback;

        // Example: at level 3, success needs the device to respond, the app to be installed and
        // the app to be running; at level 2 or 0 no query is made and true is reported.
        final int level = mController.get().getResponsivenessCheckLevel();
        Logger.v(LOG_TAG, "\n----------------------------------");
        // level 3: check the device first, level 1: check only the app
        if(level == 3) {
            Logger.v(LOG_TAG, "Checking if device is responding");
            checkIsDeviceResponding();

        } else if(level == 1) {
            Logger.v(LOG_TAG, "Checking if app is running");
            checkIsAppRunning();

        } else if (mCallback != null) {
            Logger.d(LOG_TAG, "Not checking app status, check level = " + mController.get().getResponsivenessCheckLevel());
            mCallback.onSuccess(true);
            mCallback = null;
        }
    }

    public final void checkIsDeviceResponding() {
        // The device probe is isAnyAppRunning: a true answer counts as responding and moves on to
        // the install check, while false or an error ends the check as a failure.
        mController.get().isAnyAppRunning(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isResponding) {
                if(isResponding) {
                    Logger.d(LOG_TAG, "Device is responding");
                    checkIsAppInstalled();

                } else if(mCallback != null) {
                    Logger.d(LOG_TAG, "Device not responding");
                    // A false answer produces a new GENERIC_ERROR, while a controller error in
                    // onFailure below is passed on as it came.
                    mCallback.onFailure(
                            BelsarioError.newError("GENERIC_ERROR", "Device is not responding"));
                   mCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if(mCallback != null) {
                    Logger.d(LOG_TAG, "Device is not responding");
                    mCallback.onFailure(error);
                    mCallback = null;
                }
            }
        });
    }

    public final void checkIsAppInstalled() {
        // Within this class it is called only after the device probe answered true; an installed
        // app moves on to checkIsAppRunning, and false or an error fails the check.
        mController.get().isAppInstalled(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isInstalled) {
                if(isInstalled) {
                    Logger.d(LOG_TAG, "App is installed");
                    checkIsAppRunning();

                } else if(mCallback != null) {
                    Logger.d(LOG_TAG, "App is not installed");
                    mCallback.onFailure(
                            BelsarioError.newError("GENERIC_ERROR", "App is not installed"));
                    mCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if(mCallback != null) {
                    Logger.d(LOG_TAG, "App is not installed");
                    mCallback.onFailure(error);
                    mCallback = null;
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    //
    // Implementations
    //
    // ------------------------------------------------------------------------

    public final void checkIsAppRunning() {
        // The level is read again here. Levels 1 and 3 query isAppRunning; any other level
        // reports success without calling it.
        final int level = mController.get().getResponsivenessCheckLevel();
        if(level == 1 || level == 3) {
            mController.get().isAppRunning(new ICommandCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isRunning) {
                    // At levels 1 and 3, a true answer here is the only path that reports success.
                    if (isRunning) {
                        if(mCallback != null) {
                            Logger.d(LOG_TAG, "App is running");
                            mCallback.onSuccess(true);
                            mCallback = null;
                        }
                    } else if(mCallback != null) {
                            Logger.d(LOG_TAG, "App is not running");
                            mCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "App is not running"));
                            mCallback = null;
                    }
                }

                @Override
                public void onFailure(BelsarioError error) {
                    if(mCallback != null) {
                        Logger.d(LOG_TAG, "App is not running");
                        mCallback.onFailure(error);
                        mCallback = null;
                    }
                }
            });
        } else if(mCallback != null){
            Logger.d(LOG_TAG, "Not checking if app is running, check level = " + mController.get().getResponsivenessCheckLevel());
            mCallback.onSuccess(true);
            mCallback = null;
        }
    }
}
