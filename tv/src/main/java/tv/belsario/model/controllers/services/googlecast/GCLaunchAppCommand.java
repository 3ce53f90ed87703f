/*
 * Starts a Cast receiver application by ID and hands the new session ID to the command callback.
 * It follows the same path as joining, except that it calls launchApplication with LaunchOptions
 * built from mIsAndroidReceiverCompatible. The shared GoogleApiClient comes from the
 * GoogleCastFacade singleton and must be connected first, or the command fails at once with
 * GENERIC_ERROR. The launch result arrives asynchronously in a ResultCallback, which turns a
 * successful status into onSuccess(sessionId) and anything else into COMMAND_FAILED carrying the
 * status message.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Launches a Google Cast App
 */
public class GCLaunchAppCommand extends Command<String> {

    /**
     * Receiver application ID given to launchApplication; set once by the constructor.
     */
    public String mAppStoreID;

    /**
     * Copied straight into the launch options, and also logged as the app type.
     */
    public boolean mIsAndroidReceiverCompatible;

    public GCLaunchAppCommand(String appStoreID, boolean isAndroidReceiverCompatible) {
        mAppStoreID = appStoreID;
        mIsAndroidReceiverCompatible = isAndroidReceiverCompatible;
    }

    @Override
    public void action(final ICommandCallback<String> callback) {

        GoogleApiClient apiClient = GoogleCastFacade.getInstance().getGoogleApiClient();

        // Both guards report failure and return, so no launch request is made without a connected
        // client.
        if (apiClient == null) {
            Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is null!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
            return;
        }
        if (!apiClient.isConnected()) {
            Logger.w(LOG_TAG, "Trying to launch Google Cast App when GoogleApiClient is not connected!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            return;
        }

        Logger.d(LOG_TAG, "Launching app with appStoreID=" + mAppStoreID + "appType " + mIsAndroidReceiverCompatible);

        // The builder sets only the Android-receiver-compatible flag, and every other launch
        // option keeps the builder's default.
        LaunchOptions launchOptions = new LaunchOptions.Builder().setAndroidReceiverCompatible(mIsAndroidReceiverCompatible).build();
        // The call returns immediately, and the result is delivered later to onResult, after
        // action has returned.
        Cast.CastApi.launchApplication(apiClient, mAppStoreID, launchOptions).setResultCallback(
                new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            ApplicationMetadata applicationMetadata =
                                    result.getApplicationMetadata();
                            String sessionId = result.getSessionId();
                            String applicationStatus = result.getApplicationStatus();
                            // wasLaunched is only logged; the caller receives the session ID
                            // alone, whether or not a new instance started.
                            boolean wasLaunched = result.getWasLaunched();
                            Logger.d(LOG_TAG, "Received sessionID =" + sessionId + " wasLaunched=" + wasLaunched +
                                    " appStatus=" + applicationStatus + " appData=" + applicationMetadata.toString());
                            if (callback != null)
                                callback.onSuccess(sessionId);
                        } else {
                            // An empty default keeps the failure path working when the result
                            // carries no status.
                            String error = "";
                            if (result.getStatus() != null)
                                error = result.getStatus().getStatusMessage();
                            Logger.e(LOG_TAG, "error launching app: error = " + error);
                            if (callback != null)
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", error));
                        }
                    }
                }
        );



    }

}
