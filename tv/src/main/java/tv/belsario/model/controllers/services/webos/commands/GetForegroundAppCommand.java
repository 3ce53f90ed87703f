/*
 * Asks the TV's application manager which app is in the foreground and reports its id as a String
 * through the callback. getRequest builds on the base message, which already carries this
 * command's numeric id, and adds only a type and the service uri. handleJSONResponse first lets
 * WSWebOSCommand screen out error messages, missing payloads and replies for other commands, then
 * reads returnValue and appId from the payload. A message that is not of type response gets IGNORE
 * rather than a result.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A generic class to get the foreground app id from LG TV
 */
public class GetForegroundAppCommand extends WSWebOSCommand<String> {
    public static final String LOG_TAG = GetForegroundAppCommand.class.getSimpleName();
    public String mForegroundAppID = "NONE";

    public GetForegroundAppCommand(ICommandCallback<String> callback) {
        super(callback);
    }

    public String getForegroundAppID() {
        return mForegroundAppID;
    }

    @Override
    public JSONObject getRequest() {
        // The base request already holds this command's id, and a reply must echo it for
        // handleJSONResponse to accept it.
        JSONObject jsonRequest = super.getRequest();
        JSONObject payloadObj = new JSONObject();

        try {
            jsonRequest.put(JSON_MSG_TYPE_KEY, "request");
            jsonRequest.put("uri", "ssap://com.webos.applicationManager/getForegroundAppInfo");

        } catch (JSONException e) {
            // The callback is told about the JSON failure here and null is returned, so whoever
            // sends the request must check for null.
            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
            return null;
        }

        return jsonRequest;
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject response) {

        // Only SUCCESS from the base check means a non-error message with a payload and a matching
        // id; FAILURE and IGNORE are passed straight back.
        WSCommandResponse result = super.handleJSONResponse(response);

        if (result == WSCommandResponse.SUCCESS) {

            try {
                JSONObject payLoadOBJ = response.getJSONObject(WSWebOSCommand.JSON_MSG_PAYLOAD_KEY);
                String typeValue = response.getString(WSWebOSCommand.JSON_MSG_TYPE_KEY);

                // Other message types are answered with IGNORE instead of ending the command with
                // a result.
                if (typeValue.equalsIgnoreCase(WSWebOSCommand.JSON_MSG_TYPE_VALUE_RESPONSE)) {

                    String returnValue = payLoadOBJ.getString("returnValue");

                    // returnValue is read with getString and compared ignoring case, so both a
                    // JSON true and the string "true" pass this test.
                    if (returnValue.equalsIgnoreCase("true")) {
                        String appID = payLoadOBJ.getString("appId");
                        if (appID != null) {
                            Logger.v(LOG_TAG, "appid = " + appID);
                            onCommandSuccess(true, appID);
                            return WSCommandResponse.SUCCESS;
                        } else {
                            onCommandSuccess(false, "NONE");
                            return WSCommandResponse.FAILURE;
                        }
                    } else {
                        onCommandSuccess(false, "NONE");
                        return WSCommandResponse.FAILURE;
                    }
                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A payload without returnValue or appId is reported as an unsuccessful "NONE"
                // result, not through onCommandFailure.
                onCommandSuccess(false, "NONE");
                return WSCommandResponse.FAILURE;
            }
        }

        return result;
    }
}
