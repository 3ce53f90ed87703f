/*
 * Adapts a device's DIAL service to the DeviceController interface. The constructor builds one
 * DIALController from the config's DIAL name and the device's DIAL service entry, and the running
 * and available queries, app store launch and install poll are passed straight to it. launchApp
 * sends the launch request at once with the caller's parameters unchanged and turns the DIAL
 * result into connection success or failure. It does not first check whether the app is already
 * running, so the reconnect flag has no effect.
 */
package tv.belsario.model.controllers.devices.implementations;

import java.util.HashMap;

import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.services.dial.DIALController;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GenericDialController extends DeviceController {
	public static final String LOG_TAG = "GenericDialController";
	
	public DIALController mDIALController;
	
	public GenericDialController(DeviceInstance deviceInstance) {
		super(deviceInstance);
		String dialName = deviceInstance.getConfig().mDialName;
		// The cast throws ClassCastException if the DIAL entry is not an SSDPServiceInstance.
		SSDPServiceInstance serviceInstance = (SSDPServiceInstance) deviceInstance.mServices.get(ServiceType.DIAL);
		mDIALController = new DIALController(dialName, serviceInstance);
	}

	//---------------------------------------------------------
	// Device Type Interface Impl.
	//---------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    @Override
	public void isAppRunning(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdIsAppRunning(callback);
	}
	
	@Override
	public void isAnyAppRunning(
			ICommandCallback<Boolean> callback) {
	}

	@Override
	public void isAppInstalled(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdIsAppAvailable(callback);
	}

	@Override
	public void launchAppStore(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdLaunchAppStore(callback);
	}

	@Override
	public void confirmAppInstall(
			final ICommandCallback<Boolean> callback) {

    }

	@Override
	public void cancelAppInstall(
			final ICommandCallback<Boolean> callback) {
		
	}

	@Override
	public void pollAppInstalled(final ICommandCallback<Boolean> callback) {
		mDIALController.cmdPollAppInstalled(callback);
	}

	@Override
	public boolean launchApp(final HashMap<String, String> params,
                             final boolean reconnect,
			final IAppConnectionController.IAppConnectionCallback callback) {
		
		// params goes to the DIAL controller exactly as given, including null; no device ID is
		// added.
		mDIALController.cmdLaunchApp(params,
				new ICommandCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean data) {
						Logger.v(LOG_TAG, "App launched, waiting for hello rsp");
						
						// Success only means the launch command succeeded, not that the app has
						// connected.
						callback.onConnectionSuccess();
					}

					@Override
					public void onFailure(BelsarioError error) {
						Logger.w(LOG_TAG, "Could not launch app!");
						
						callback.onConnectionFailure(error);
					}
	        		
	        	});

		// True is returned once the request is sent; the outcome comes only through the callback.
		return true;
	}
	
}
