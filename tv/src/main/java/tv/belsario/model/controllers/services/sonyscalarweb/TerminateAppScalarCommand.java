/*
 * Sends a terminateApps request: the base class supplies the id and headers, and addToRequest adds
 * the method, empty params and version. A reply counts as success only after the base class
 * accepts its status and id.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

/**
 * Scalar command to terminate app of the form:
 * 	 "id": 30,
 * 	 "method": "terminateApps",
 * 	 "version": "1.0",
 * 	 "params": []
 *
 */
public class TerminateAppScalarCommand extends ScalarCommand {

    public final String LOG_TAG = TerminateAppScalarCommand.class.getSimpleName();

    @Override
    public JSONObject createJSONMessage() {

        // On failure the base has already notified the callback and returned null; returning it
        // unchanged lets action stop on mFailed.
        JSONObject message = super.createJSONMessage();
        if (mFailed) {
            return message;
        }

        return addToRequest(message, TERMINATE_APPS, null); // null defaults to empty JSONArray
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {

        super.onSuccessResponse(statusCode, headers, response);
        // The base class has already reported a bad status or id, so calling back here would
        // report the failure twice.
        if (mFailed) {
            return;
        }

        // Terminate command is complete
        mCallback.onSuccess(Boolean.TRUE);
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);
        if (mFailed) {
            return;
        }
        // The base failure handler only logs and keeps the error body, so this is the callback's
        // only failure report.
        mCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", (e != null ? e.getLocalizedMessage() : "Unknown error terminating Scalar app")));
    }
}
