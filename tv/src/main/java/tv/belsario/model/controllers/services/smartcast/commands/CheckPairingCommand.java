/*
 * Decides whether this device is already paired by sending the stored auth code in the AUTH header
 * as a GET to the control URL's /pairing/status path. Without a stored code it reports false at
 * once and sends nothing. The callback gets one of three outcomes: true for an HTTP 200 JSON
 * object; false for non-200 successes, non-object bodies and 403; and COMMAND_FAILED for any other
 * failure.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CheckPairingCommand extends SmartcastBaseCommand<Boolean> {

    public CheckPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String port) {
        super(screenDeviceConfig, serviceInstance, port);
    }

    @Override
    public void action(final ICommandCallback<Boolean> commandCallback) {

        if (hasInvalidArgs()) {
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // Uses the same lookup key under which ConfirmPairingCommand stores the code: the service
        // instance's unique ID.
        String authCode = null;
        if (serviceInstance != null && serviceInstance.mBelsarioUniqueID != null) {
            authCode = BelsarioStorage.getSmartcastAuthCode(serviceInstance.mBelsarioUniqueID);
        }

        // No stored code means pairing never completed for this instance, so there is nothing to
        // verify.
        if (authCode == null) {
            commandCallback.onSuccess(false);
            return;
        }

        String url = getControlURLBase() + "/pairing/status";
        Logger.v(LOG_TAG, "Pairing status URL = " + url);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "*/*");
        headers.put("AUTH", authCode);

        AsyncHttp.getInstance().get(url, headers, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only the status code is checked and the body's STATUS is not read, so any 200
                // JSON object counts as paired.
                if (statusCode == 200) {
                    commandCallback.onSuccess(true);
                } else {
                    commandCallback.onSuccess(false);
                }
            }

            // A 200 carrying an array or plain text is still reported as not paired.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                commandCallback.onSuccess(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                commandCallback.onSuccess(false);
            }

            // Because a 403 becomes onSuccess(false), SmartcastController.cmdCheckAndStartPairing
            // goes on to start pairing instead of surfacing an error. Other codes, such as 500,
            // end that flow with COMMAND_FAILED.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A 403 is reported as not paired
                if (statusCode == 403) {
                    commandCallback.onSuccess(false);
                } else {
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONObject");
                    String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing status error";
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONArray errorResponse) {
                // A 403 is reported as not paired
                if (statusCode == 403) {
                    commandCallback.onSuccess(false);
                } else {
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and JSONArray");
                    String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing status error";
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
                }
            }

            // The string variant also logs the raw response text before failing.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // A 403 is reported as not paired
                if (statusCode == 403) {
                    commandCallback.onSuccess(false);
                } else {
                    Logger.v(CheckPairingCommand.this.LOG_TAG, "Check pairing failure with statusCode = " + statusCode + " and responseString = " + responseString);
                    String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing status error";
                    commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
                }

            }
        }, true);
    }
}
