/*
 * Completes pairing by sending the PIN, together with the pairing request token, as a PUT to the
 * control URL's /pairing/pair path. SmartcastController sets pairingRequestToken after
 * construction and before execute, and the command refuses to run with a null PIN or a zero token.
 * On an HTTP 200 whose body carries an AUTH_TOKEN, that token is saved for the service instance.
 * CheckPairingCommand and AppLaunchCommand then read it as their AUTH header.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfirmPairingCommand extends SmartcastBaseCommand<Boolean> {

    // Request token from start pairing trial
    public int pairingRequestToken;
    /**
     * PIN passed by the caller and sent as RESPONSE_VALUE; a null PIN fails the command.
     */
    public String pin;

    public ConfirmPairingCommand(ScreenDeviceConfig screenDeviceConfig, ServiceInstance serviceInstance, String port, String pin) {
        super(screenDeviceConfig, serviceInstance, port);
        pairingRequestToken = 0;
        this.pin = pin;
    }

    @Override
    public void action(final ICommandCallback<Boolean> commandCallback) {

        if (hasInvalidArgs()) {
            Logger.w(LOG_TAG, "Invalid args");
            commandCallback.onFailure(BelsarioError.newError("BAD_ARGS", "Smartcast arguments are invalid."));
            return;
        }

        // Both values are checked before any network work; a token of 0 means
        // cmdCheckAndStartPairing never stored one.
        if (pin == null || pairingRequestToken == 0) {
            Logger.w(LOG_TAG, "Invalid pin or token");
            commandCallback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No pin or pairing request token"));
            return;
        }

        // Unlike the other commands, only Accept is sent, because the auth code this request could
        // carry is what its success provides.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");

        String url = getControlURLBase() + "/pairing/pair";
        JSONObject jsonParams;

        try {
            jsonParams = new JSONObject();
            // DEVICE_ID comes from IDUtils.getMyDeviceID and CHALLENGE_TYPE is always 1. The body
            // looks like
            // {"DEVICE_ID":<id>,"CHALLENGE_TYPE":1,"RESPONSE_VALUE":<pin>,"PAIRING_REQ_TOKEN":<token>}.
            jsonParams.put("DEVICE_ID", IDUtils.getMyDeviceID());
            jsonParams.put("CHALLENGE_TYPE", 1);
            jsonParams.put("RESPONSE_VALUE", pin);
            jsonParams.put("PAIRING_REQ_TOKEN", pairingRequestToken);
        } catch (JSONException jsonException) {
            commandCallback.onFailure(BelsarioError.newError("JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "Confirm pairing URL = " + url);

        AsyncHttp.getInstance().putJSON(url, headers, jsonParams, new AsyncJSONHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Logger.v(ConfirmPairingCommand.this.LOG_TAG, "Got success with statuscode = " + statusCode);

                String authToken;
                // getAuthToken returns null unless STATUS.RESULT is SUCCESS and ITEM.AUTH_TOKEN
                // exists, so a rejected PIN answered with a 200 lands on false, not on a failure.
                if (statusCode == 200) {
                    SmartcastResponseParser smartcastResponseParser = new SmartcastResponseParser();
                    authToken = smartcastResponseParser.getAuthToken(response);
                    if (authToken != null) {
                        // Overwrites any earlier code for this service instance; later checks and
                        // launches use the new value.
                        BelsarioStorage.setSmartcastAuthCode(serviceInstance.mBelsarioUniqueID, authToken);
                        commandCallback.onSuccess(true);
                        return;
                    }
                }

                Logger.w(ConfirmPairingCommand.this.LOG_TAG, "Returning success with FALSE");
                commandCallback.onSuccess(false);

            }

            // Unlike the check and launch commands, this command treats non-object bodies as
            // failures rather than as false.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got Json array"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Got string"));
            }

            // Errors keep only the throwable's message; the status code and error body are
            // dropped.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing pair error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONArray errorResponse) {
                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing pair error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                String errorStr = (throwable != null) ? throwable.getLocalizedMessage() : "SmartCast pairing pair error";
                commandCallback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorStr));
            }
        }, true);
    }
}
