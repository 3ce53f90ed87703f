/*
 * Builds a launcher request that starts the app with the given id, with optional string
 * parameters, and turns the TV's reply into a Boolean result. The constructor keeps the app id and
 * the map reference, and getRequest reads them only when it builds the message, so changes made to
 * the map before then are sent. handleJSONResponse relies on WSWebOSCommand to drop error,
 * payload-less or foreign replies first, then reports true or false from the payload's
 * returnValue. A JSON error while reading the reply goes to onCommandFailure.
 */
package tv.belsario.model.controllers.services.webos.commands;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A generic class to launch an application on LG TV
 */
public class LaunchAppCommand extends WSWebOSCommand<Boolean> {
    public static final String LOG_TAG = LaunchAppCommand.class.getSimpleName();
    /**
     * Sent in the payload under the id key, not as the message id.
     */
    public String mWebOSAppID;
    /**
     * May be null; then no params object is added to the payload.
     */
    public HashMap<String, String> mParams;

    public LaunchAppCommand(String appID, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mWebOSAppID = appID;
        this.mParams = params;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jsonRequest = super.getRequest();
        JSONObject payloadObj = new JSONObject();
        JSONObject paramsObj = new JSONObject();

        try {
            jsonRequest.put(JSON_MSG_TYPE_KEY, "request");
            jsonRequest.put("uri", "ssap://system.launcher/launch");
            // The payload reuses the id key for the app id; the message-level id was already set
            // by the base request.
            payloadObj.put(JSON_MSG_ID_KEY, this.mWebOSAppID);

            // The payload is attached before params is filled in; JSONObject keeps the nested
            // object by reference, so the params entry added below still appears in the sent
            // message.
            jsonRequest.put(JSON_MSG_PAYLOAD_KEY, payloadObj);

            if (this.mParams != null) {
                Set<String> keys = this.mParams.keySet();
                for (String key : keys) {
                    // Each map entry becomes one string field, so a map of "contentId" to "42"
                    // yields params {"contentId":"42"}.
                    paramsObj.put(key, this.mParams.get(key));
                }

                payloadObj.put("params", paramsObj);
            }
        } catch (JSONException e) {
            // The callback has already been told, and null tells the sender that no request was
            // built.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }

        return jsonRequest;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject response) {

        WSCommandResponse result = super.handleJSONResponse(response);

        if (result == WSCommandResponse.SUCCESS) {

            try {
                JSONObject payLoadOBJ = response.getJSONObject(WSWebOSCommand.JSON_MSG_PAYLOAD_KEY);
                String typeValue = response.getString(WSWebOSCommand.JSON_MSG_TYPE_KEY);

                // Messages of other types return IGNORE and produce no result.
                if (typeValue.equalsIgnoreCase(WSWebOSCommand.JSON_MSG_TYPE_VALUE_RESPONSE)) {

                    String returnValue = payLoadOBJ.getString("returnValue");

                    if (returnValue.equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Start App] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommandResponse.SUCCESS;
                    } else {
                        // A returnValue other than true is delivered as an unsuccessful false
                        // result along with FAILURE.
                        onCommandSuccess(false, false);
                        return WSCommandResponse.FAILURE;
                    }

                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A missing payload field ends the command here and is reported through onCommandFailure.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommandResponse.FAILURE;
            }
        }
        return result;
    }
}
