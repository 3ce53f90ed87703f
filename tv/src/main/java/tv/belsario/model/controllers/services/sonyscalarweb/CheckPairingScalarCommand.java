/*
 * Tells whether this client already holds a pairing with a Sony scalar-web device by sending an
 * actRegister call with Sony JSON headers and reading the reply. A successful reply carrying a
 * Set-Cookie header stores the cookie in mAuthCookie and reports true, and a successful reply
 * without one reports false. A 401 reply whose JSON error body matches this request's id and
 * carries error code 401 reports false. A mismatched id, another error code or unparseable JSON
 * goes to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Checks whether this device is already paired with the Sony device by
 * issuing an actRegister request without authorization.
 */
public class CheckPairingScalarCommand extends ScalarCommand {

    public final String LOG_TAG = CheckPairingScalarCommand.class.getSimpleName();

    public CheckPairingScalarCommand() {
        // Nothing to do
    }

    @Override
    public HashMap<String, String> createHeader() {
        // The headers come from the shared Sony JSON helper and carry no pairing-code
        // Authorization entry.
        return constructSonyRequestHeaderForJSON();
    }

    @Override
    public JSONObject createJSONMessage() {

        JSONObject request = null;

        try {
            request = super.createJSONMessage();

            if (!mFailed) {
                JSONObject clientInfo = new JSONObject();

                clientInfo.put("clientid", "Belsario Remote");
                clientInfo.put("nickname", "Belsario Remote");
                clientInfo.put("level", "private");

                // Wake on WLAN function entry
                JSONObject wolFunction = new JSONObject();
                wolFunction.put("function", "WOL");
                wolFunction.put("value", "no");

                // The params end up as [clientInfo, [{"function":"WOL","value":"no"}]], the same
                // shape ConfirmPairingScalarCommand sends.
                JSONArray wolValues = new JSONArray();
                wolValues.put(0, wolFunction);

                JSONArray params = new JSONArray();
                params.put(0, clientInfo);
                params.put(1, wolValues);

                request = addToRequest(request, "actRegister", params);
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
            boolean foundCookie = false;
            // A null header array is treated like an array with no Set-Cookie, so the reply
            // reports false. The loop stops at the first Set-Cookie header.
            if (headers != null) {
                for (Header h: headers) {
                    Logger.v(LOG_TAG, "header name=" + h.getName() + " value="
                            + h.getValue());
                    String headerName = h.getName();
                    if (headerName.equalsIgnoreCase("Set-Cookie")) {
                        mAuthCookie = getCookieFromHeader(h.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie ="
                                + mAuthCookie);

                        // Without a Set-Cookie header, false is reported below.
                        mCallback.onSuccess(true);
                        foundCookie = true;
                        break;
                    }
                }
            }
            if (!foundCookie) {
                mCallback.onSuccess(false);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            // Only a 401 reply with a stored error body is read here.
            if (statusCode == 401) {
                if (mError != null) {

                    try {
                        JSONObject errorJSON = new JSONObject(mError);
                        Logger.v(LOG_TAG, "Error =" + mError);

                        int id = errorJSON.getInt("id");
                        // The reply's id must equal this command's myID. For example, if myID is 5
                        // and the body says 7, the reply is treated as belonging to another
                        // request.
                        if (myID != id) {
                            Logger.v(LOG_TAG, "Not our transaction ID!");
                            notifyFailure(new Exception("Wrong ID"));
                            return;
                        } else {
                            Logger.v(LOG_TAG, "Found my transaction ID!");
                        }

                        JSONArray error = errorJSON.getJSONArray("error");
                        // Only the first element of the "error" array is read as the code, and a
                        // first element that is not a number throws into the catch below.
                        int errorcode = error.getInt(0);
                        if (401 == errorcode) {
                            Logger.v(LOG_TAG, "Found error code 401!");
                        } else {
                            Logger.v(LOG_TAG,
                                    "Didn't find error code 401 but got error="
                                            + errorcode);
                            notifyFailure(new Exception("Unkown Error Code "
                                    + errorcode));
                            return;
                        }

                        // Success here means we do not already have a pairing
                        mCallback.onSuccess(false);

                    } catch (JSONException e1) {
                        notifyFailure(e1);
                    }
                }
            }
        }
    }
}
