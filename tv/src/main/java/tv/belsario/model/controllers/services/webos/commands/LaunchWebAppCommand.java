/*
 * Starts a web app on the TV through the webapp launch call, passing optional string parameters as
 * URL parameters, and reports a Boolean result. The constructor stores the app id and parameter
 * map, getRequest reads them to build the payload, and handleJSONResponse turns the matching reply
 * into true, false or a failure. WSWebOSCommand's checks run first, so only a non-error reply with
 * a payload and this command's id reaches the returnValue test.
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
 * A generic class to launch a web application on LG TV
 */
public class LaunchWebAppCommand extends WSWebOSCommand<Boolean> {
    public static final String LOG_TAG = LaunchWebAppCommand.class.getSimpleName();
    /**
     * Sent in the payload as webAppId.
     */
    public String mWebOSAppID;
    /**
     * Optional: when null, urlParams is left out entirely, while an empty map still sends an empty
     * urlParams object.
     */
    public HashMap<String, String> mParams;

    public LaunchWebAppCommand(String appID, HashMap<String, String> params, ICommandCallback<Boolean> callback) {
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
            jsonRequest.put("uri", "ssap://webapp/launchWebApp");
            payloadObj.put("webAppId", this.mWebOSAppID);

            if (this.mParams != null) {
                Set<String> keys = this.mParams.keySet();
                for (String key : keys) {
                    // Each entry becomes a string field, so "page" mapped to "home" sends
                    // urlParams {"page":"home"}.
                    paramsObj.put(key, this.mParams.get(key));
                }

                payloadObj.put("urlParams", paramsObj);
            }

            // The payload is attached only once it is complete, with urlParams already inside it.
            jsonRequest.put(JSON_MSG_PAYLOAD_KEY, payloadObj);

        } catch (JSONException e) {
            // The callback has been told of the failure, so null here only signals that nothing
            // should be sent.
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

                // Messages of any other type are ignored rather than failed.
                if (typeValue.equalsIgnoreCase(WSWebOSCommand.JSON_MSG_TYPE_VALUE_RESPONSE)) {

                    String returnValue = payLoadOBJ.getString("returnValue");

                    if (returnValue.equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Start App] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommandResponse.SUCCESS;
                    } else {
                        // A returnValue other than true gives an unsuccessful false result and
                        // FAILURE.
                        onCommandSuccess(false, false);
                        return WSCommandResponse.FAILURE;
                    }

                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A missing payload field ends the command here and reports the failure to the callback.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommandResponse.FAILURE;
            }
        }
        return result;
    }
}
