/*
 * Turns on Wake on WLAN on a Sony scalar-web device by adding a "setWolMode" call with params
 * [{"enabled":true}] to the base request. The reply body decides the boolean result: an "error"
 * key gives false, otherwise a "result" key gives true, and anything else gives false. JSON
 * building errors and transport failures go to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * This class is a request to enable Wake on WLAN.
 */
public class EnableWOLCommand extends ScalarCommand {

    public final String LOG_TAG = EnableWOLCommand.class.getSimpleName();

    public EnableWOLCommand() {
        // Nothing to do
    }

    @Override
    public JSONObject createJSONMessage() {

        JSONObject request = null;

        try {
            request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject params = new JSONObject();
                params.put("enabled", true);

                JSONArray paramsArray = new JSONArray();
                paramsArray.put(0, params);
                request = addToRequest(request, "setWolMode", paramsArray);
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            // Returning null after notifyFailure tells the caller there is no request body to
            // send.
            return null;
        }

        return request;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers,
                                 byte[] responseBody) {
        super.onSuccessResponse(statusCode, headers, responseBody);

        if (!mFailed) {
            // "error" is checked first, so a body holding both "error" and "result" reports false.
            if (mResponseJSON.has("error")) {
                Logger.v(LOG_TAG, "onSuccess: Got error");
                mCallback.onSuccess(false);
            } else if (mResponseJSON.has("result")) {
                mCallback.onSuccess(true);
            } else {
                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(false);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers,
                                 byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            // Transport failures are passed on only while mFailed is still false after the base
            // handling.
            notifyFailure(e);
        }
    }
}
