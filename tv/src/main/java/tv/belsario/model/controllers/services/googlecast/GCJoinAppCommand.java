/*
 * Joins a Cast receiver application that is already running, identified by mAppStoreID, and
 * reports the session ID through the command callback. action reads the shared GoogleApiClient
 * from the GoogleCastFacade singleton, so that client must be connected before the command runs. A
 * missing or disconnected client fails at once with GENERIC_ERROR and sends no request. Otherwise
 * the join request goes out, and its outcome arrives later in a ResultCallback. That callback maps
 * success to onSuccess(sessionId) and any other status to COMMAND_FAILED with the status message.
 */
package tv.belsario.model.controllers.services.googlecast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Joins a Google Cast App
 */
public class GCJoinAppCommand extends Command<String> {

    /**
     * Receiver application ID passed unchanged to joinApplication; the constructor sets it and it
     * is logged before the request.
     */
    public String mAppStoreID;

    public GCJoinAppCommand(String appStoreID) {
        mAppStoreID = appStoreID;
    }

    @Override
    public void action(final ICommandCallback<String> callback) {

        // The client is looked up on every run rather than stored, so the command uses whatever
        // connection the facade holds at that moment.
        GoogleApiClient apiClient = GoogleCastFacade.getInstance().getGoogleApiClient();

        // Each guard returns right after reporting failure, so the callback gets a single result
        // and no join request is sent.
        if (apiClient == null) {
            Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is null!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is null"));
            return;
        }
        if (!apiClient.isConnected()) {
            Logger.w(LOG_TAG, "Trying to Join Google Cast App when GoogleApiClient is not connected!");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "GoogleApiClient is not connected"));
            return;
        }

        Logger.d(LOG_TAG, "Joining app with appStoreID=" + mAppStoreID);

        // joinApplication returns a pending result at once, so action returns before onResult
        // reports success or failure.
        Cast.CastApi.joinApplication(apiClient, mAppStoreID).setResultCallback(
                new ResultCallback<Cast.ApplicationConnectionResult>() {
                    @Override
                    public void onResult(Cast.ApplicationConnectionResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            ApplicationMetadata applicationMetadata =
                                    result.getApplicationMetadata();
                            // Only the session ID reaches the caller; the metadata, application
                            // status and wasLaunched flag are only logged.
                            String sessionId = result.getSessionId();
                            String applicationStatus = result.getApplicationStatus();
                            boolean wasLaunched = result.getWasLaunched();
                            Logger.d(LOG_TAG, "Received sessionID =" + sessionId + " wasLaunched=" + wasLaunched +
                                    " appStatus=" + applicationStatus + " appData=" + applicationMetadata.toString());
                            if (callback != null)
                                callback.onSuccess(sessionId);
                        } else {
                            // Starts empty so a failed result without a status still produces a
                            // COMMAND_FAILED error.
                            String error = "";
                            if (result.getStatus() != null)
                                error = result.getStatus().getStatusMessage();
                            Logger.e(LOG_TAG, "Error joining app: error = " + error);
                            if (callback != null)
                                callback.onFailure(BelsarioError.newError("COMMAND_FAILED", error));
                        }
                    }
                }
        );

    }

}
