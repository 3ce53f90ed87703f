/*
 * Flow of launchAppStore: it starts WhisperPlay install discovery with a listener. When a
 * discovered service's name matches the friendly name, ignoring case, discovery stops and that
 * service is asked to install the app store id. The install future's outcome goes to notifySuccess
 * or notifyFailure, which post the callback to the UI thread, so callers get results there. A
 * discovery failure also stops discovery and reports a failure.
 */
package tv.belsario.repackaged;

import com.amazon.whisperplay.install.InstallDiscoveryController;
import com.amazon.whisperplay.install.RemoteInstallService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * The fling path of the Fire TV controllers: finds the Fire TV of the given name over WhisperPlay
 * and has it install the app of the given app store id. Like FireTVController, it has no install
 * to confirm or cancel on the device.
 */
public class AppStoreLaunchRequest implements AppStoreController {

    public static final String LOG_TAG = "AppStoreLaunchRequest";

    private final String mFriendlyName;
    private final String mAppStoreId;

    public AppStoreLaunchRequest(String friendlyName, String appStoreId) {
        mFriendlyName = friendlyName;
        mAppStoreId = appStoreId;
    }

    @Override
    public boolean canLaunchAppStore() {
        // An empty store id leaves nothing to install, so the app store path is offered only when
        // an id was given.
        return !mAppStoreId.isEmpty();
    }

    @Override
    public boolean isCancelAppInstallSupported() {
        return false;
    }

    @Override
    public void installApp(ICommandCallback<Boolean> callback) {
        // Reports success at once without contacting the device; the install request itself goes
        // out from launchAppStore.
        callback.onSuccess(true);
    }

    @Override
    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
    }

    @Override
    public void launchAppStore(final ICommandCallback<Boolean> callback) {
        // Discover the FireTV device via WhisperPlay and request an app install on it
        final InstallDiscoveryController installDiscoveryController = new InstallDiscoveryController(BelsarioContext.getInstance().getApplicationContext());
        InstallDiscoveryController.IInstallDiscoveryListener listener = new InstallDiscoveryController.IInstallDiscoveryListener() {

            @Override
            public void installServiceDiscovered(RemoteInstallService remoteInstallService) {
                Logger.d(LOG_TAG, "Found RemoteInstallService for:" + remoteInstallService.getName());
                // Services with other names are only logged, and discovery keeps running until the
                // named device appears or discovery fails.
                if (mFriendlyName.equalsIgnoreCase(remoteInstallService.getName())) {
                    installDiscoveryController.stop();
                    remoteInstallService.installByASIN(mAppStoreId)
                            .getAsync(new RemoteInstallService.FutureListener<Void>() {
                        @Override
                        public void futureIsNow(Future<Void> future) {
                            try {
                                // get() on the finished future rethrows a failed install as
                                // ExecutionException, so success is reported only when the install
                                // call returned normally.
                                future.get();
                                notifySuccess(callback);
                            } catch (InterruptedException e) {
                                notifyFailure(callback, e);
                                Logger.e(LOG_TAG, "InterruptedException " + e.getMessage());
                            } catch (ExecutionException e) {
                                notifyFailure(callback, e);
                                Logger.e(LOG_TAG, "ExecutionException: " + e.getMessage());
                            }
                        }
                    });
                }
            }

            @Override
            public void installServiceLost(RemoteInstallService remoteInstallService) {
                // The lost service may be null, in which case the log shows an empty name.
                String rmiServiceName = "";
                if (remoteInstallService != null) {
                    rmiServiceName = remoteInstallService.getName();
                }
                Logger.d(LOG_TAG, "Lost RemoteInstallService for:" + rmiServiceName);
            }

            @Override
            public void discoveryFailure() {
                Logger.d(LOG_TAG, "Discovery failure");
                // Discovery is stopped before the failure is reported, so the controller does not
                // keep searching after the callback has its answer.
                installDiscoveryController.stop();
                notifyFailure(callback, new Exception("WhisperPlay Discovery failure"));
            }
        };
        installDiscoveryController.start(listener);
    }

    public final void notifySuccess(final ICommandCallback<Boolean> callback) {
        Logger.d(LOG_TAG, "Launch app store success");
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(true);
            }
        });
    }

    public final void notifyFailure(final ICommandCallback<Boolean> callback, final Exception e) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                // A null exception gets a fixed message; otherwise its localized message is passed
                // on as a GENERIC_ERROR.
                String message = e != null ? e.getLocalizedMessage() : "Unknown FireTV install discovery error";
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", message));
            }
        });
    }
}
