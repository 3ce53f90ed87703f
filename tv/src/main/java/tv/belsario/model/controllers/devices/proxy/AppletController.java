/*
 * Wraps another DeviceController and presents it as a device that runs the configured applet. Most
 * pairing, install, volume, key and capability calls are forwarded unchanged to the wrapped
 * controller, while the applet-specific members use the app ID from ConfigManager instead.
 * Connecting goes through launchApp, which has the wrapped controller launch and connect with that
 * app ID. On a fresh connection it then calls launchApplet before reporting success. Install and
 * pairing operations reach the wrapped controller only when it also implements the matching
 * interface.
 */
package tv.belsario.model.controllers.devices.proxy;

import java.util.HashMap;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class AppletController extends DeviceController implements IPairingController, IInstallController {

    public static final String LOG_TAG = "AppletController";

    /**
     * Target of nearly every call in this class; the constructor dereferences it, so passing null
     * throws a NullPointerException before this field is set.
     */
    public DeviceController mRealDeviceController;

    public AppletController(DeviceController realDeviceController) {
        super(realDeviceController.mDeviceInstance);
        mRealDeviceController = realDeviceController;
    }

    /**
     * Asks the wrapped controller to launch the configured app ID and relays its result to
     * callback unchanged, logging either outcome; launchApp calls this once a fresh connection has
     * succeeded.
     */
    public final void launchApplet(final ICommandCallback<Boolean> callback) {
        String deviceAppId = ConfigManager.getInstance().getAppID();
        Logger.d(LOG_TAG, "VGA [B] Starting LaunchApplet for applet = " + deviceAppId);
        mRealDeviceController.launchApplet(deviceAppId, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean flag) {
                Logger.d(LOG_TAG, "VGA [B] LaunchApplet for applet succeeded");
                callback.onSuccess(flag);
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.d(LOG_TAG, "VGA [B] LaunchApplet for applet failed");
                callback.onFailure(error);
            }
        });
    }


    // Responsiveness Check
    @Override
    public int getResponsivenessCheckLevel() {
        // Fixed value returned regardless of the wrapped controller, unlike the forwarded members
        // below.
        return 2;
    }

    /**
     *  App Management
     */

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {
        mRealDeviceController.isAppRunning(callback);
    }

    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        mRealDeviceController.isAnyAppRunning(callback);
    }

    // IInstallController
    @Override
    public boolean requiresAppInstall() {
        return mRealDeviceController.requiresAppInstall();
    }

    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        Logger.v(LOG_TAG, "isAppInstalled");
        mRealDeviceController.isAppInstalled(callback);
    }

    @Override
    public boolean canLaunchAppStore() {
        // Reports false when the wrapped controller does not implement IInstallController, so
        // without it the proxy reports no app store support.
        if (mRealDeviceController instanceof IInstallController) {
            return ((IInstallController)mRealDeviceController).canLaunchAppStore();
        }
        else {
            return false;
        }
    }

    @Override
    public boolean canConfirmAppInstall() {
        if (mRealDeviceController instanceof IInstallController) {
            return ((IInstallController)mRealDeviceController).canConfirmAppInstall();
        }
        else {
            return false;
        }
    }

    @Override
    public void launchAppStore(ICommandCallback<Boolean> callback) {
        // Forwards only when the wrapped controller implements IInstallController; otherwise the
        // call does nothing and callback is not invoked. The same pattern applies to the other
        // install steps and to the pairing checks below.
        if (mRealDeviceController instanceof IInstallController) {
            ((IInstallController)mRealDeviceController).launchAppStore(callback);
        }
    }

    @Override
    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            ((IInstallController)mRealDeviceController).confirmAppInstall(callback);
        }
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            ((IInstallController)mRealDeviceController).cancelAppInstall(callback);
        }
    }

    @Override
    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IInstallController) {
            ((IInstallController)mRealDeviceController).pollAppInstalled(callback);
        }
    }


    @Override
    public boolean requiresPairing() {
        // requiresPairing and getNumberOfPairingDigits are declared on DeviceController itself, so
        // they forward without an interface check.
        return mRealDeviceController.requiresPairing();
    }

    @Override
    public int getNumberOfPairingDigits() {
        return mRealDeviceController.getNumberOfPairingDigits();
    }

    @Override
    public void checkPairing(ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IPairingController) {
            ((IPairingController)mRealDeviceController).checkPairing(callback);
        }
    }

    @Override
    public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
        if (mRealDeviceController instanceof IPairingController) {
            ((IPairingController)mRealDeviceController).confirmPairing(pin, callback);
        }
    }

    /**
     *  Channel related
     */

    @Override
    public String getChannelAlias() {
        // Example: a device whose friendly name is Kitchen yields "AppletChannel [Kitchen]".
        return String.format("AppletChannel [%s]", mDeviceInstance.mFriendlyName);
    }

    @Override
    public SyncChannelConfig getSyncChannelConfig() {
        // Looks up the sync channel for the configured app ID rather than for the wrapped
        // controller's own getAppID value.
        return mRealDeviceController.getSyncChannelConfig(ConfigManager.getInstance().getAppID());
    }

    /**
     * App Connection Control
     */

    @Override
    public String getAppID() {
        return mRealDeviceController.getAppID();
    }

    @Override
    public boolean launchApp(HashMap<String, String> connectionParams, final boolean resume, final IAppConnectionController.IAppConnectionCallback callback) {
        // Anonymous HashMap subclass whose initializer puts a single appid entry; connectionParams
        // is not read, so the wrapped controller receives only the configured app ID.
        HashMap<String, String> vgaConnectionParams = new HashMap<String, String>()  {{
            put("appid", ConfigManager.getInstance().getAppID());
        }};

        Logger.v(LOG_TAG, "VGA [A] Launching VGA App with params: appid=" + ConfigManager.getInstance().getAppID());
        mRealDeviceController.launchAndConnect(vgaConnectionParams, resume, new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onConnectionSuccess() {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect SUCCEEDED for real device!");
                // On resume, success passes straight through. On a fresh launch the applet is
                // started first: success is reported only once launchApplet succeeds, and its
                // error otherwise becomes a connection failure.
                if (resume) {
                    callback.onConnectionSuccess();
                }
                else {
                    // Launch the applet once the real device is connected
                    launchApplet(new ICommandCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean flag) {
                            callback.onConnectionSuccess();
                        }

                        @Override
                        public void onFailure(BelsarioError error) {
                            callback.onConnectionFailure(error);
                        }
                    });
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect FAILED for real device!");
                // Failure, disconnection and progress events are relayed to callback unchanged.
                callback.onConnectionFailure(error);
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                Logger.w(LOG_TAG, "VGA [A] LaunchAndConnect DISCONNECTED for real device!");
                callback.onDisconnection(error);
            }

            @Override
            public void onProgressUpdate(int type, String info, int progress) {
                callback.onProgressUpdate(type,info,progress);
            }
        });

        // Returns true as soon as the request is issued, whatever outcome later arrives through
        // callback.
        return true;
    }

    @Override
    public void unLaunchApp(String transientDisconnectInProgress) {
        // Disconnects the wrapped controller, passing transientDisconnectInProgress along
        // unchanged.
        mRealDeviceController.disconnect(false, transientDisconnectInProgress);
    }


    @Override
    public boolean supportsClosedCaptions() {
        return mRealDeviceController.supportsClosedCaptions();
    }


    // Volume Control
    @Override
    public boolean supportsVolumeControl() {
        // Volume state and listener registration are delegated entirely to the wrapped controller;
        // this class keeps no volume state of its own.
        return mRealDeviceController.supportsVolumeControl();
    }

    @Override
    public float getVolume() {
        return mRealDeviceController.getVolume();
    }

    @Override
    public boolean isMute() {
        return mRealDeviceController.isMute();
    }

    @Override
    public void setVolume(float volume) {
        mRealDeviceController.setVolume(volume);
    }

    @Override
    public void setMute(boolean mute) {
        mRealDeviceController.setMute(mute);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mRealDeviceController.addVolumeStatusListener(volumeStatusListener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mRealDeviceController.removeVolumeStatusListener(volumeStatusListener);
    }

    // Generic Remote Control

    @Override
    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
        mRealDeviceController.sendKey(keyCode, callback);
    }

    // Other Flags

    @Override
    public boolean isGoogleCastController() {
        // The proxy counts as a Google Cast controller exactly when the wrapped one does.
        return mRealDeviceController.isGoogleCastController();
    }
}
