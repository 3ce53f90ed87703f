/*
 * Asks a Smartcast device to begin pairing and passes the pairing request token to the caller.
 * action() checks the inherited arguments, builds a JSON body with this device's id and name, and
 * PUTs it to the control base plus "/pairing/start" through the shared AsyncHttp instance. An
 * anonymous handler maps the reply: a JSON object with status 200 and a positive token gives
 * onSuccess(token), any other JSON object gives onSuccess(0), and array or string bodies and all
 * transport failures go to onFailure with "COMMAND_FAILED".
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.model.controllers.services.smartcast.SmartcastResponseParser;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncJSONHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class StartPairingCommand extends SmartcastBaseCommand<Integer> {

    public StartPairingCommand(ScreenDeviceConfig cfg,
                               ServiceInstance serviceInstance, String smartcastPort) {
        super(cfg, serviceInstance, smartcastPort);
    }

    @Override
    public void action(final ICommandCallback<Integer> commandCallback) {

        // When the arguments are invalid the inherited base is "", so the command stops before
        // sending a request to a bare path.
        if (hasInvalidArgs()) {
            commandCallback
                    .onFailure(BelsarioError.newError("BAD_ARGS",
                            "Smartcast arguments are invalid."));
            return;
        }

        HashMap<String, String> headersRaw = new HashMap<>();
        headersRaw.put("Accept", "*/*");

        String pairStartURL = getControlURLBase() + "/pairing/start";

        JSONObject json;
        // If JSONObject.put throws, the caller gets a "JSON_ERROR" failure and nothing is sent.
        try {
            json = new JSONObject();
            json.put("DEVICE_ID", IDUtils.getMyDeviceID());
            json.put("DEVICE_NAME", IDUtils.getMyDeviceName());
        } catch (JSONException e) {
            commandCallback.onFailure(BelsarioError.newError(
                    "JSON_ERROR", "Smartcast error creating JSON params."));
            return;
        }

        Logger.v(LOG_TAG, "Start pairing URL = " + pairStartURL);
        Logger.v(LOG_TAG, "Start pairing JSON = " + json.toString());

        // Only one of the handler's callbacks runs, depending on how the reply parsed and whether
        // the request succeeded, so commandCallback gets one answer per request.
        AsyncHttp.getInstance().putJSON(pairStartURL, headersRaw, json,
                new AsyncJSONHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, JSONArray responseJSON) {
                        // A JSON array or plain string is not the expected reply, so a transport
                        // success is still reported as a failure.
                        commandCallback.onFailure(
                                BelsarioError.newError("COMMAND_FAILED",
                                        "Got Json array"));
                    }// end success for JSON array

                    @Override
                    public void onSuccess(int statusCode,
                                          Header[] headers, String responseString) {
                        commandCallback.onFailure(
                                BelsarioError.newError("COMMAND_FAILED",
                                        "Got string"));
                    }// end success for string

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Logger.v(StartPairingCommand.this.LOG_TAG, "Got success with statuscode = "
                                + statusCode);
                        Logger.v(
                                StartPairingCommand.this.LOG_TAG,
                                "Got success with json object = "
                                        + (response != null ? response.toString() : "NULL"));

                        // 0 means no usable token. A 200 reply whose parsed token is 0 or
                        // negative, or any other status, still reaches onSuccess with 0, so
                        // callers must test the value rather than rely on onFailure.
                        if (statusCode == 200) {
                            int pairingRequestToken = new SmartcastResponseParser().getPairingRequestToken(response);
                            if (pairingRequestToken > 0) {
                                commandCallback.onSuccess(pairingRequestToken);
                            } else {
                                commandCallback.onSuccess(0);
                            }
                        } else {
                            commandCallback.onSuccess(0);
                        }
                    }// end success for Json Object

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        String errorMsg = "SmartCast pairing start error";

                        // The default message is kept only when no Throwable is supplied. The same
                        // rule is repeated in each of the three failure overloads.
                        if (throwable != null) {
                            errorMsg = throwable.getLocalizedMessage();
                        }
                        commandCallback.onFailure(BelsarioError.newError(
                                "COMMAND_FAILED", errorMsg));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        String errorMsg = "SmartCast pairing start error";

                        if (throwable != null) {
                            errorMsg = throwable.getLocalizedMessage();
                        }
                        commandCallback.onFailure(BelsarioError.newError(
                                "COMMAND_FAILED", errorMsg));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        String errorMsg = "SmartCast pairing start error";
                        if (throwable != null) {
                            errorMsg = throwable.getLocalizedMessage();
                        }
                        commandCallback.onFailure(BelsarioError.newError(
                                "COMMAND_FAILED", errorMsg));
                    }
                }, true);
    }
}
