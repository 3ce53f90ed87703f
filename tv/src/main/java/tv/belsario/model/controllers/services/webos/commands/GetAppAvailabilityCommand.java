package tv.belsario.model.controllers.services.webos.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/***
 *
 * This class represents a webOS command that asks the device for the list of apps
 * installed on it and checks if the app specified to it is present in the list or not
 */

public class GetAppAvailabilityCommand extends WSWebOSCommand<Boolean> {

    public static final String LOG_TAG = "GetAppAvailabilityCommand";

    public String mWebOSAppID;

    public GetAppAvailabilityCommand(String iWebOSAppID, ICommandCallback<Boolean> iCallback) {
        super(iCallback);
        this.mWebOSAppID = iWebOSAppID;
    }

    @Override
    public JSONObject getRequest() {

        JSONObject aWSRequest = super.getRequest();

        try {

            aWSRequest.put("type", "request");
            // listApps needs no payload. The result is checked against mWebOSAppID when the reply
            // arrives.
            aWSRequest.put("uri","ssap://com.webos.applicationManager/listApps");
            return aWSRequest;

        } catch (JSONException e) {

            onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));

            return null;

        }
    }

    @Override
    public WSCommandResponse handleJSONResponse(JSONObject iResponse) {

        // Only a base SUCCESS is parsed further. Every other result is passed back unchanged.
        WSCommandResponse aResponse = super.handleJSONResponse(iResponse);

        if(aResponse == WSCommandResponse.SUCCESS) {

            try {

                JSONObject aPayload = iResponse.getJSONObject("payload"); //payload
                JSONArray  aAppList;
                if((iResponse.getString("type").equalsIgnoreCase("response"))) {

                    if (aPayload.getString("returnValue").equalsIgnoreCase("true")) {

                        aAppList = aPayload.getJSONArray("apps");

                        Logger.v(LOG_TAG, "[Get App List] " + aAppList.toString());

                        // The callback gets true with SUCCESS when the app is found. When it is
                        // absent, the callback gets false but the return is FAILURE.
                        if (isAppPreset(aAppList)) {
                            onCommandSuccess(true, true);
                            return aResponse;
                        } else {
                          onCommandSuccess(false, false);
                          return WSCommandResponse.FAILURE;
                        }

                    } else {
                        // A returnValue other than "true" is reported as the app not being
                        // available.
                        onCommandSuccess(false, false);
                        return WSCommandResponse.FAILURE;
                    }

                } else {
                    // Messages whose type is not "response" are ignored.
                    return WSCommandResponse.IGNORE;
                }


            } catch (JSONException e){
                onCommandFailure(BelsarioError.newError("COMMAND_FAILED", e.getLocalizedMessage()));
                return WSCommandResponse.FAILURE;
            }
        }

        return aResponse;
    }

    /**
     * Function checks if the app with mWebOSAppID is installed on device or not
     * @param iAppList list of apps which is installed on platform
     * @return true if the app is in the list
     */

    public final boolean isAppPreset(JSONArray iAppList) {

        // Ids are compared case-insensitively, so "com.app" matches "COM.APP". An entry without
        // "id" ends the search with false rather than being skipped.
        for (int i = 0 ; i < iAppList.length(); i++) {

            try {

                JSONObject appInfo = (JSONObject)iAppList.get(i);
                if(mWebOSAppID.equalsIgnoreCase(appInfo.getString("id"))) {
                    return true;
                }

            } catch (JSONException e) {
                return false;
            }

        }

        return false;
    }

}
