/*
 * Simulates a device controller by answering pairing, install, app-status and launch queries from
 * a TestControllerProperties object instead of contacting a device. The constructor takes those
 * properties from a TestServiceInstance among the device services and installs a sync client whose
 * channel defers to BaseChannel. Most answers arrive after a configured delay through
 * AsyncManager.runOnUIDelayed, while the running checks and install cancel answer at once, and the
 * playback methods do nothing.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IInstallController;
import tv.belsario.model.controllers.devices.base.IPairingController;
import tv.belsario.model.controllers.services.common.pollappinstall.IPollAppInstallDelegator;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.TestServiceInstance;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class TestAppController extends DeviceController implements IPairingController, IPollAppInstallDelegator, IInstallController {
    /**
     * Most methods dereference this, so it must be non-null before they are called; it is set from
     * a test service in the constructor or through setTestControllerProperties.
     */
    public TestControllerProperties mControllerProperties;

    public TestAppController(DeviceInstance device) {
        super(device);

        // Replaces the inherited sync client with one whose channel send forwards unchanged to the
        // BaseChannel implementation.
        mSyncVideoClient = new BaseSyncClient() {
            @Override
            public BaseChannel getSyncChannel() {
                return new BaseChannel("") {
                    @Override
                    public void send(SyncMessage syncMessage, ICommandCallback<Boolean> callback) {
                        super.send(syncMessage, callback);
                    }
                };
            }
        };

        // If several TestServiceInstance entries carry non-null properties, the last one visited
        // wins, which depends on the iteration order of the services map; entries with null
        // properties leave an earlier choice in place.
        for (ServiceInstance serviceInstance : device.mServices.values()) {
            if (serviceInstance instanceof TestServiceInstance) {
                TestControllerProperties controllerProperties =
                        ((TestServiceInstance) serviceInstance).getControllerProperties();
                if (controllerProperties != null) {
                    mControllerProperties = controllerProperties;
                }
            }
        }
    }

    /**
     * Returns the value just stored, so a caller can set the properties and use them in one
     * expression.
     */
    public TestControllerProperties setTestControllerProperties(TestControllerProperties controllerProperties) {
        mControllerProperties = controllerProperties;
        return mControllerProperties;
    }

    public TestControllerProperties getTestControllerProperties() {
        return mControllerProperties;
    }

    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        // Answers synchronously, before the method returns, unlike the delayed answers further
        // down.
        callback.onSuccess(true);
    }

    @Override
    public void isAnyAppRunning(final ICommandCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public void checkPairing(final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isCheckPairingShouldSucceed());
            }
        }, mControllerProperties.getCheckPairingDelay());
    }

    @Override
    public void confirmPairing(final String code, final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                boolean confirmPairingResult = false;
                // Only the codes "123" and "12345678" pair; any other code, including null, gives
                // onSuccess(false) rather than a failure.
                if ("123".equals(code) || "12345678".equals((code))) {
                    confirmPairingResult = true;
                }
                callback.onSuccess(confirmPairingResult);
            }
        }, mControllerProperties.getConfirmPairingDelay());
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        // The properties choose between a GENERIC_ERROR failure and a success carrying the
        // installed flag; both arrive after the same app status delay.
        if (mControllerProperties.shouldAppStatusInvokeFailureCallback()) {
            AsyncManager.runOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Failed to fetch AppStatus"));
                }
            }, mControllerProperties.getAppStatusDelay());
        } else {
            AsyncManager.runOnUIDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(mControllerProperties.isAppStatusInstalled());
                }
            }, mControllerProperties.getAppStatusDelay());
        }
    }

    @Override
    public void cmdIsAppAvailable(final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isAppStatusAvailable());
            }
        }, mControllerProperties.getAppStatusDelay());
    }

    @Override
    public boolean canLaunchAppStore() {
        // When the override switch is off, the answer comes from DeviceController instead of the
        // properties.
        if (mControllerProperties.getShouldUseCanLaunchAppStore()) {
            return mControllerProperties.getCanLaunchAppStore();
        } else {
            return super.canLaunchAppStore();
        }
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isLaunchAppStoreShouldSucceed());
            }
        }, mControllerProperties.getLaunchAppStoreDelay());
    }

    @Override
    public void confirmAppInstall(final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isConfirmAppInstallShouldSucceed());
            }
        }, mControllerProperties.getConfirmAppInstallDelay());
    }

    @Override
    public boolean canConfirmAppInstall() {
        return mControllerProperties.getCanConfirmAppInstall();
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    @Override
    public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(mControllerProperties.isPollingAppInstallShouldSucceed());
            }
        }, mControllerProperties.getPollingAppInstallDelay());
    }

    // Connection
    @Override
    public void launchAndConnect(final HashMap<String, String> params, boolean isReconnecting, final IAppConnectionController.IAppConnectionCallback callback) {

        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                if (mControllerProperties.isLaunchAndConnectShouldSucceed()) {
                    // Reports step 1 of 2, then onAppLaunched waits the same delay again before
                    // success; with a launch delay of 500, the progress update comes at 500 and
                    // onConnectionSuccess at 1000.
                    callback.onProgressUpdate(1, "launched", 2);
                    onAppLaunched(callback);
                } else {
                    callback.onConnectionFailure(BelsarioError.newError(""));
                }
            }
        }, mControllerProperties.getLaunchAndConnectDelay());
    }

    @Override
    public String getAppID() {
        return super.getAppID();
    }

    @Override
    public boolean isVideoPlaying() {
        // Playback is not simulated: this always reports that nothing is playing, and the control
        // methods below have empty bodies.
        return false;
    }

    @Override
    public void start(VideoInfo videoInfo, long startPosition) {

    }

    @Override
    public void stop(VideoInfo videoInfo, String reason) {

    }

    @Override
    public void play(VideoInfo videoInfo) {

    }

    @Override
    public void pause(VideoInfo videoInfo) {

    }

    @Override
    public void seek(VideoInfo videoInfo, long position) {

    }

    // App Launch Helpers
    public final void onAppLaunched(final IAppConnectionController.IAppConnectionCallback callback) {
        // Runs after the first launch delay has already passed, so the success callback arrives
        // one further delay later.
        AsyncManager.runOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionSuccess();
            }
        }, mControllerProperties.getLaunchAndConnectDelay());

    }
}
