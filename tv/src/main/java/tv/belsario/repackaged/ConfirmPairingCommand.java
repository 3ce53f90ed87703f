/*
 * Sends a PIN to the device's setPin pairing endpoint and turns the device's replies into a single
 * boolean result for the callback. buildRequest adds the request type, the uri and a payload
 * holding the PIN to the base request. handleResponse sorts each reply through processResponse,
 * then reads the error text or the message type. A rejected PIN finishes with false. A registered
 * reply stores the returned client-key under serviceId and finishes with true, so setServiceId
 * must be called before that reply arrives.
 */
package tv.belsario.repackaged;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ConfirmPairingCommand extends JsonCommand<Boolean> {
    public static final String TAG = "l2";
    private String pin;
    /**
     * Key under which the client-key is stored; it stays null unless setServiceId is called first.
     */
    private String serviceId = null;

    public ConfirmPairingCommand(String pin, ICommandCallback<Boolean> callback) {
        super(callback);
        this.pin = pin;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public JSONObject buildRequest() {
        JSONObject request = super.buildRequest();

        try {
            JSONObject payload = new JSONObject();

            request.put("type", "request");
            request.put("uri", "ssap://pairing/setPin");

            payload.put("pin", pin);

            request.put("payload", payload);

        } catch (JSONException je) {
            notifyFailure(BelsarioError.newError("COMMAND_FAILED", je.getLocalizedMessage()));
            // The failure has already gone to the callback, so the caller gets a null request
            // instead of a half-built one.
            return null;
        }

        return request;
    }

    @Override
    public ResponseHandler.ResponseResult handleResponse(JSONObject response) {
        Logger.v(TAG, "In handleJSONResponse " + response.toString());
        // The base class classifies the reply as IGNORE, FAILURE or SUCCESS, and an IGNORE result
        // is passed straight back.
        ResponseHandler.ResponseResult result = super.processResponse(true, false, response);
        if (result == ResponseHandler.ResponseResult.IGNORE) {
            return result;
        } else if (result == ResponseHandler.ResponseResult.FAILURE) {
            try {
                // getString throws JSONException when the reply has no error field, which the
                // catch below turns into a reported FAILURE.
                String errorStr = response.getString("error");
                if(errorStr != null && errorStr.equalsIgnoreCase("500 Application error")) {
                    Logger.v(TAG, "Pin entry failed");
                    // A wrong PIN counts as a finished attempt rather than a command error: the
                    // callback gets false, and SUCCESS marks the reply as consumed.
                    finishWith(false, false);
                    return ResponseHandler.ResponseResult.SUCCESS;
                } else if(errorStr != null && errorStr.equalsIgnoreCase("403 User denied access")) {
                    Logger.v(TAG, "Ignoring redundant message - " + errorStr);
                    // This reply is dropped as IGNORE, so the command stays open for later
                    // replies.
                    return ResponseHandler.ResponseResult.IGNORE;
                } else {
                    Logger.v(TAG, "Got unknown error during confirm pairing");
                    notifyFailure(BelsarioError.newError("COMMAND_FAILED", "Unknown error during confirm pairing"));
                    // Any other error text is reported to the callback and ends the command as
                    // FAILURE.
                    return ResponseHandler.ResponseResult.FAILURE;
                }
            } catch (JSONException je) {
                notifyFailure(BelsarioError.newError("COMMAND_FAILED", je.getLocalizedMessage()));
                return ResponseHandler.ResponseResult.FAILURE;
            }
        } else if (result == ResponseHandler.ResponseResult.SUCCESS) {
            try {
                JSONObject payload = response.getJSONObject("payload");
                // Each getString here throws when its key is missing, so such a reply ends as
                // FAILURE in the catch below.
                if (response.getString("type").equalsIgnoreCase("response") &&
                        payload.getString("returnValue").equalsIgnoreCase("true")) {
                    // after successful confirm of pin, type:"response" - wait for clientKey
                    Logger.v(TAG, "[Confirm Pairing] : got success response to send pin");
                    result = ResponseHandler.ResponseResult.IGNORE;
                } else if (response.getString("type").equalsIgnoreCase("registered")) {
                    String clientKey = payload.getString("client-key");
                    // Runs only for the registered message, which is the one that carries the key
                    // the device issued for this pairing.
                    ClientKeyStore.saveClientKey(serviceId, clientKey);
                    Logger.v(TAG, "[Confirm Pairing] : paired successfully; saving client-key with serviceId=" + serviceId);
                    finishWith(true, true);
                    result = ResponseHandler.ResponseResult.SUCCESS;
                } else {
                    // Message types other than response and registered neither finish nor fail the
                    // command.
                    result = ResponseHandler.ResponseResult.IGNORE;
                }
            } catch (JSONException ignored) {
                // A reply missing payload, type, returnValue or client-key ends as FAILURE, and
                // unlike the error branch no notifyFailure call is made here.
                result = ResponseHandler.ResponseResult.FAILURE;
            }
        }
        return result;
    }
}
