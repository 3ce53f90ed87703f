/*
 * Turns a device on by trying infrared first and Wake-on-LAN second, then polls until the device
 * reports itself on. canPowerOn and doPowerOn both use that order and consult Wake-on-LAN only
 * when infrared returns false. cmdPowerOn runs a retry loop on a background task kept in
 * mPowerOnFuture. The loop resends power-on about once a second until the device is on, the
 * timeout passes, or cmdCancelPowerOn clears keepTrying and interrupts the task. keepTrying is
 * shared between these two methods and reset to true by each cmdPowerOn.
 */
package tv.belsario.model.controllers.services.power;

import android.content.Context;

import java.util.concurrent.Future;

import tv.belsario.model.controllers.services.power.infrared.IRController;
import tv.belsario.model.controllers.services.power.wol.WakeOnLanController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class PowerController {

    public static final String LOG_TAG = "PowerController";

    public IRController mIRController;

    public WakeOnLanController mWOLController;

    /**
     * Handle to the most recent power-on task; a new cmdPowerOn overwrites it, so cancelling
     * reaches only the latest task.
     */
    public Future mPowerOnFuture;

    /**
     * Loop condition read by the background task; cmdPowerOn sets it and cmdCancelPowerOn clears
     * it.
     */
    public boolean keepTrying = true;

    public PowerController(Context context) {
        mIRController = new IRController(context);
        mWOLController = new WakeOnLanController();
    }

    public boolean canPowerOn(DeviceInstance deviceInstance) {
        // Because of short-circuiting, Wake-on-LAN is asked only when infrared cannot power this
        // device type.
        boolean canPowerOn =  mIRController.canBePoweredOn(deviceInstance.getDeviceType()) || mWOLController.canPowerOn(deviceInstance);

        Logger.v(LOG_TAG, "canPowerOn for device with type=" + deviceInstance.mFriendlyName + " =" + canPowerOn);

        return canPowerOn;

    }

    /**
     * timeout is in milliseconds, measured as elapsed wall-clock time. Because the check comes
     * after doPowerOn, at least one power-on is sent even with timeout 0. With timeout 5000,
     * attempts go out at about 0, 1, 2, 3, 4 and 5 seconds, and then EXCEEDED_TIMEOUT is reported.
     */
    public void cmdPowerOn(final DeviceInstance device, final int timeout, final ICommandCallback<Boolean> callback) {
        final long startTime = System.currentTimeMillis();
        keepTrying = true;

        mPowerOnFuture = AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {

                // The loop exits when the device reports on or keepTrying is cleared; only the
                // first exit reaches onSuccess(true).
                while (!device.isOn() && keepTrying) {
                    // Power-on is resent on every pass, and a false result ends the command with a
                    // failure instead of waiting further.
                    boolean success = doPowerOn(device);

                    if (!success) {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "DoPowerOn Failed"));
                        return;
                    }

                    // continue waiting for the device to come online
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        Logger.v(LOG_TAG, "onFailure");
                        callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "Power on check timed out"));
                        return;
                    }
                    try {
                        // The sleep spaces retries about one second apart; cancel(true) interrupts
                        // it, which lands in the catch and reports GENERIC_ERROR.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        callback.onFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
                        return;
                    }
                }

                // If the device was already on before the first pass, no power-on is sent and
                // success is reported at once; otherwise this branch means keepTrying was cleared.
                if (!device.isOn()) {
                    Logger.v(LOG_TAG, "onFailure");
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Power on cancelled"));
                    return;
                }

                Logger.v(LOG_TAG, "onSuccess");
                callback.onSuccess(true);

            }
        });
    }

    public void cmdCancelPowerOn() {
        Logger.v(LOG_TAG, "cmdCancelPowerOn");
        // The flag is cleared before cancelling so that a loop not sleeping at that moment still
        // exits at its next condition check.
        keepTrying = false;
        if (mPowerOnFuture != null) {
            mPowerOnFuture.cancel(true);
        }
    }

    public final boolean doPowerOn(DeviceInstance device) {
        Logger.v(LOG_TAG, "Calling doPowerOn ...");

        return mIRController.powerOn(device.getDeviceType()) || mWOLController.cmdPowerOn(device);

    }

}
