/*
 * Asks a Sony scalar-web device to open an app by adding a "setActiveApp" call with params
 * [{"uri": mAppID, "data": ""}] to the base request. The reply body decides the result: error code
 * 41401 gives false, otherwise a "result" key gives true, and anything else gives false. JSON
 * errors and transport failures go to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class LaunchAppScalarCommand extends ScalarCommand {

    public final String LOG_TAG = LaunchAppScalarCommand.class.getSimpleName();

    public LaunchAppScalarCommand() {
        // Nothing to do
    }

    @Override
    public JSONObject createJSONMessage() {

        JSONObject request = null;

        try {
            request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject appParams = new JSONObject();
                // String.format("%s", …) turns a null mAppID into the text "null" rather than
                // leaving the uri out.
                appParams.put("uri", String.format("%s", mAppID));
                appParams.put("data", "");

                JSONArray paramsArray = new JSONArray();
                paramsArray.put(0, appParams);
                request = addToRequest(request, "setActiveApp", paramsArray);
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }

        return request;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers,
                                 byte[] responseBody) {
        super.onSuccessResponse(statusCode, headers, responseBody);

        if (!mFailed) {
            try {
                // Only code 41401, which the log calls a launch failure, is singled out. A body
                // with another error code still reports true if it also has "result", and false
                // otherwise. A non-numeric first error entry throws into the catch below.
                if (mResponseJSON.has("error")
                        && mResponseJSON.getJSONArray("error").getInt(0) == 41401) {
                    Logger.v(LOG_TAG, "onSuccess: Got failed to launch error (41401)");
                    mCallback.onSuccess(false);
                } else if (mResponseJSON.has("result")) {
                    Logger.v(LOG_TAG, "onSuccess: app launch SUCCESS!");
                    mCallback.onSuccess(true);
                } else {
                    Logger.v(LOG_TAG, "onSuccess: unknown error!");
                    mCallback.onSuccess(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                notifyFailure(e);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers,
                                 byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        // Transport failures are passed on only while mFailed is still false after the base
        // handling.
        if (!mFailed) {
            notifyFailure(e);
        }
    }
}
