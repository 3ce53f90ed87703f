/*
 * Runs status checks and a launch-and-connect sequence for a DIAL-capable player. launchApp stores
 * the reconnect flag and the connection callback in fields, then registers a rendezvous through
 * RSVP. On success it calls checkAndLaunchApp, which asks DIAL whether the app is running and then
 * reports success, fails on a reconnect, or calls launchAppWithDIAL. Every step of that chain
 * reports through the shared mConnectionCallback and then clears it, so launchApp must set the
 * fields before any asynchronous step runs.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.controllers.services.rendezvous.RSVP;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SonyBDPController extends DeviceController {
    public static final String LOG_TAG = "SonyBDPController";

    public DIALController mDIALController;
    /**
     * Set by launchApp and read by the asynchronous callbacks; each terminal result is reported to
     * it and the field is then set to null, so this chain does not notify the same callback twice.
     */
    public IAppConnectionController.IAppConnectionCallback mConnectionCallback;
    /**
     * Copied from launchApp so that checkAndLaunchApp, running later inside a callback, can decide
     * whether a stopped app is launched or reported as failed.
     */
    public boolean mIsReconnecting;

    public SonyBDPController(DeviceInstance deviceInstance) {
        super(deviceInstance);
        String dialName = deviceInstance.getConfig().mDialName;
        // The DIAL service entry is cast to SSDPServiceInstance, so it must be of that type or
        // null; any other type makes the cast throw ClassCastException.
        mDIALController = new DIALController(dialName, (SSDPServiceInstance)deviceInstance.mServices.get(ServiceType.DIAL));
    }

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }
    
    @Override
    public void isAppRunning(final ICommandCallback<Boolean> callback) {
        // Turns the DIAL boolean into success or failure: a running app gives onSuccess(true) and
        // a stopped one gives an APP_NOT_RUNNING failure, so this method never calls
        // onSuccess(false).
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {

			@Override
			public void onSuccess(Boolean isRunning) {
		        if (isRunning) {
		            Logger.d(LOG_TAG, "App is already running");
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
		        } else {
		        	Logger.d(LOG_TAG, "App is not running");
                    if (callback != null) {
                        callback.onFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                    }
		        }
			}

			@Override
			public void onFailure(BelsarioError error) {
				Logger.v(LOG_TAG, "Could not check if app is running");
						if (callback != null) {
							callback.onFailure(error);
						}
			}
		});
    }

    @Override
    public void isAppInstalled(final ICommandCallback<Boolean> callback) {
        // Check if app is installed
        mDIALController.cmdIsAppAvailable(callback);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        return SyncChannelConfigFactory.createPubnubChannelConfig("device_id");
    }
    
    @Override
    public boolean launchApp(final HashMap<String, String> params, boolean isReconnecting, final IAppConnectionController.IAppConnectionCallback callback) {

        mIsReconnecting = isReconnecting;
        mConnectionCallback = callback;

        // Only the "appid" entry of params is used, and only for the rendezvous; a null map or a
        // missing key passes null as the app info.
        String appInfo = null;
        if (params != null) {
            appInfo = params.get("appid");
        }
        Logger.v(LOG_TAG, "Setting RSVP for applet=" + appInfo + "devicetype="+ mDeviceInstance.getDeviceType().mConfigName + " ID= "+mDeviceInstance.mBelsarioUniqueDeviceID);

        // The rendezvous must succeed before any DIAL call is made; if it fails, the connection
        // fails with the RSVP error and no launch is tried.
        RSVP rsvp=new RSVP();
        rsvp.cmdSetRSVP(getAppID(),appInfo,mDeviceInstance.getDeviceType().mConfigName,mDeviceInstance.mBelsarioUniqueDeviceID, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean setRSVPSuccess) {
                checkAndLaunchApp();
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                Logger.e(LOG_TAG, "SetRSVP failed!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(belsarioError);
                    mConnectionCallback = null;
                }
            }
        });

        // Returns true as soon as the request is started; the real outcome arrives later through
        // the stored connection callback.
        return true;
    }

    public final void checkAndLaunchApp() {
        // Check if app is already running
        mDIALController.cmdIsAppRunning(new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean isRunning) {
                if (isRunning) {
                    Logger.d(LOG_TAG, "App is already running");
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onConnectionSuccess();
                        mConnectionCallback = null;
                    }

                } else {
                    // When reconnecting, a stopped app is not relaunched; the connection fails
                    // with APP_NOT_RUNNING instead.
                    if (mIsReconnecting) {
                        if (mConnectionCallback != null) {
                            mConnectionCallback.onConnectionFailure(BelsarioError.newError("APP_NOT_RUNNING", "App is not running"));
                            mConnectionCallback = null;
                        }
                    } else {
                        Logger.d(LOG_TAG, "App is not running; launching it");
                        launchAppWithDIAL();
                    }

                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.v(LOG_TAG, "Could not check if app is running");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });

    }

    public final void launchAppWithDIAL() {
        // DIAL is launched with an empty parameter map, so the params given to launchApp do not
        // reach the device on this path.
        HashMap<String, String> params = new HashMap<String, String>();

        mDIALController.cmdLaunchApp(params, new ICommandCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean isLaunched) {
                // Success is reported as soon as DIAL accepts the launch; no reply from the app
                // itself is awaited here.
                Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionSuccess();
                    mConnectionCallback = null;
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                Logger.w(LOG_TAG, "Could not launch app!");
                if (mConnectionCallback != null) {
                    mConnectionCallback.onConnectionFailure(error);
                    mConnectionCallback = null;
                }
            }
        });

    }

}
