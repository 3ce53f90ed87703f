/*
 * Asks a Sony scalar-web device what it is playing and reports whether a web app appears to be
 * running. createJSONMessage() adds a "getPlayingContentInfo" call with no params to the base
 * request. onSuccessResponse() inspects the first entry of "result" and calls back true only when
 * that entry's source and uri are both "unknown", and false otherwise. JSON errors and transport
 * failures go to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class CheckAnyAppIsRunningScalarCommand extends ScalarCommand {

    public final String LOG_TAG = CheckAnyAppIsRunningScalarCommand.class.getSimpleName();

    public CheckAnyAppIsRunningScalarCommand() {
    }

    @Override
    public JSONObject createJSONMessage() {
        JSONObject request = super.createJSONMessage();

        // The method is added only if mFailed is still false after the base request is built,
        // otherwise the base request is returned unchanged.
        if (!mFailed) {
            request = addToRequest(request, "getPlayingContentInfo", null);
        }

        return request;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers,
                                 byte[] responseBody) {
        super.onSuccessResponse(statusCode, headers, responseBody);

        if (!mFailed) {
            try {

                if (mResponseJSON.has("result")) {
                    JSONArray result = mResponseJSON.getJSONArray("result");
                    // Only the first entry is examined. An empty result array throws
                    // JSONException, which ends in notifyFailure instead of a true/false answer.
                    JSONObject contentInfo = result.getJSONObject(0);

                    if (contentInfo.has("source") && contentInfo.has("uri")) {
                        String source = contentInfo.getString("source");
                        String uri = contentInfo.getString("uri");

                        // Source and uri both "unknown" means a web app is playing
                        if (source.equals("unknown") && uri.equals("unknown")) {
                            Logger.v(LOG_TAG, "onSuccess: some web app is running!");
                            mCallback.onSuccess(true);
                            return;
                        }
                    }
                }

                // This is also reached when there is no "result", or the entry lacks either key,
                // or either value differs from "unknown".
                Logger.v(LOG_TAG, "onSuccess: NO web app is running!");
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

        // notifyFailure runs only while mFailed is still false after the base handling, so a
        // failure is not reported twice.
        if (!mFailed) {
            notifyFailure(e);
        }
    }
}
