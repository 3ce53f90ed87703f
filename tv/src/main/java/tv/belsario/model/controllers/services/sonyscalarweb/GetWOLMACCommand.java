/*
 * Reads the Wake-on-WLAN MAC address from a Sony scalar-web device by adding a
 * "getSystemInformation" call with params [{}] to the base request. On success it takes "macAddr"
 * from the first object in "result", stores it in mMACAddress and reports true. An "error" key, a
 * missing "result" or a missing "macAddr" reports false. JSON errors and transport failures go to
 * notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class GetWOLMACCommand extends ScalarCommand {

    public final String LOG_TAG = GetWOLMACCommand.class.getSimpleName();

    /**
     * Stays null until a reply carrying "macAddr" has been handled, so callers should read it only
     * after a true result.
     */
    public String mMACAddress = null;

    public GetWOLMACCommand() {
        // Nothing to do
    }

    @Override
    public JSONObject createJSONMessage() {

        JSONObject request = null;

        try {
            request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject params = new JSONObject();

                // The single empty object is the whole params list for this call.
                JSONArray paramsArray = new JSONArray();
                paramsArray.put(0, params);
                request = addToRequest(request, "getSystemInformation", paramsArray);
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
                // An "error" key gives false and skips the "unknown error" fall-through below.
                if (mResponseJSON.has("error")) {
                    Logger.v(LOG_TAG, "onSuccess: Got error");
                    mCallback.onSuccess(false);
                } else if (mResponseJSON.has("result")) {

                    JSONArray result = mResponseJSON.getJSONArray("result");
                    if (result != null) {
                        // An empty result array throws JSONException here, which ends in
                        // notifyFailure.
                        JSONObject localNetworkSettings = result.getJSONObject(0);
                        if (localNetworkSettings != null && localNetworkSettings.has("macAddr")) {

                            mMACAddress = localNetworkSettings.getString("macAddr");

                            Logger.v(LOG_TAG, "onSuccess: getNetworkSettings SUCCESS!");
                            mCallback.onSuccess(true);
                            return;
                        }
                    }
                }

                // This is reached when "result" is missing or its first entry has no "macAddr".
                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(false);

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

        if (!mFailed) {
            notifyFailure(e);
        }
    }

    /**
     * Returns null until a successful reply has set the address.
     */
    public String getMACAddress() {
        return mMACAddress;
    }
}
