/*
 * Opens the discovery app on the TV at the store page of a given app, using the same launcher call
 * as LaunchAppCommand but with a fixed target app and a query built from the app id. The TV's
 * reply is screened first by WSWebOSCommand for error messages, a missing payload and a foreign
 * id, then mapped to true or false from returnValue. A false returnValue is reported as an
 * unsuccessful result, while only a JSON error in reading a matching reply goes to
 * onCommandFailure.
 */
package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A class to open the app store page of an application on LG TV
 */
public class LaunchAppStoreWSCommand extends WSWebOSCommand<Boolean> {
    public static final String LOG_TAG = LaunchAppStoreWSCommand.class.getSimpleName();
    public String mWebOSAppID;
    public String mServiceID = null;

    public LaunchAppStoreWSCommand(String appID, ICommandCallback<Boolean> callback) {
        super(callback);
        this.mWebOSAppID = appID;
    }

    @Override
    public JSONObject getRequest() {
        JSONObject jsonRequest = super.getRequest();
        JSONObject payloadObj = new JSONObject();
        JSONObject paramsObj = new JSONObject();

        try {
            jsonRequest.put(JSON_MSG_TYPE_KEY, "request");
            jsonRequest.put("uri", "ssap://system.launcher/launch");
            // The launched app is always the discovery app; the wanted app appears only in the
            // query below.
            payloadObj.put(JSON_MSG_ID_KEY, "com.webos.app.discovery");
            // The query is the GAME_APPS category path plus the app id, so id "abc" gives
            // "category/GAME_APPS/abc".
            paramsObj.put("query", "category/GAME_APPS/" + this.mWebOSAppID);
            payloadObj.put("params", paramsObj);
            jsonRequest.put(JSON_MSG_PAYLOAD_KEY, payloadObj);

        } catch (JSONException e) {
            // The callback has already received the failure; null tells the sender that no request
            // exists.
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

                // Messages that are not of type response are ignored and do not end the command.
                if (typeValue.equalsIgnoreCase(WSWebOSCommand.JSON_MSG_TYPE_VALUE_RESPONSE)) {

                    String returnValue = payLoadOBJ.getString("returnValue");

                    if (returnValue.equalsIgnoreCase("true")) {
                        Logger.v(LOG_TAG, "onWSMessage [Launch App Store] : app = " + mWebOSAppID + " launched successfully");
                        onCommandSuccess(true, true);
                        return WSCommandResponse.SUCCESS;
                    } else {
                        // A returnValue other than true yields an unsuccessful false result and
                        // FAILURE.
                        onCommandSuccess(false, false);
                        return WSCommandResponse.FAILURE;
                    }

                } else {
                    return WSCommandResponse.IGNORE;
                }
            } catch (JSONException e) {
                // A missing payload field ends the command here and reports the failure.
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommandResponse.FAILURE;
            }
        }
        return result;
    }
}
