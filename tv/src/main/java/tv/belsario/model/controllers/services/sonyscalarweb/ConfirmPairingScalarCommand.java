/*
 * Completes pairing with a Sony scalar-web device by sending the same actRegister call as the
 * pairing check, but with an HTTP Basic Authorization header built from the pairing code. A
 * successful reply with a Set-Cookie header stores the cookie in mAuthCookie and reports true, and
 * one without reports false. A 401 reply that matches this request's id and carries error code 401
 * reports false, meaning the code was not accepted. A mismatched id, another error code or
 * unparseable JSON goes to notifyFailure.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

public class ConfirmPairingScalarCommand extends ScalarCommand {

    public final String LOG_TAG = ConfirmPairingScalarCommand.class.getSimpleName();

    /**
     * This is the code shown on the TV. It is read only when createHeader() runs, so it must be
     * set before the request is built.
     */
    public String mPairingCode;

    public ConfirmPairingScalarCommand(String pairingCode) {
        this.mPairingCode = pairingCode;
    }

    @Override
    public HashMap<String, String> createHeader() {
        // For pairing code authorization, use HTTP basic authentication with
        // a username field set to nothing, a password field set to the
        // pairing code displayed on the TV, and the Authorization header set
        // to the standard HTTP Basic Base64 string

        String authString = ":" + mPairingCode;
        // For the code "1234" the string ":1234" is encoded with the platform default charset.
        // NO_WRAP keeps the Base64 output free of line breaks, which would otherwise corrupt the
        // header value.
        String authHeaderB64 = Base64.encodeToString(authString.getBytes(),
                Base64.NO_WRAP);
        String authHeader = "Basic " + authHeaderB64;
        Logger.v(LOG_TAG, "Created pairing authorization header");

        // The map returned holds only the Authorization entry.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", authHeader);

        return headers;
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
                JSONArray wolValues = new JSONArray();
                JSONObject wolFunction = new JSONObject();
                wolFunction.put("function", "WOL");
                wolFunction.put("value", "no");
                wolValues.put(0, wolFunction);

                // The params are [clientInfo, [{"function":"WOL","value":"no"}]], so the server
                // sees the same registration as in the pairing check, now with credentials.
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
        Logger.v(LOG_TAG, "Got success response");
        super.onSuccessResponse(statusCode, headers, responseBody);

        if (!mFailed) {
            if (headers != null) {
                for (Header h: headers) {
                    Logger.v(LOG_TAG, "header name=" + h.getName() + " value="
                            + h.getValue());
                    String headerName = h.getName();
                    // The first Set-Cookie header wins, and its cookie becomes mAuthCookie for
                    // later authenticated commands.
                    if (headerName.equalsIgnoreCase("Set-Cookie")) {
                        mAuthCookie = getCookieFromHeader(h.getValue());
                        Logger.v(LOG_TAG, "onSuccess: found AuthCookie ="
                                + mAuthCookie);

                        mCallback.onSuccess(true);
                        return;
                    }
                }
                // A success without any cookie header means the device gave no credential, so
                // false is reported.
                mCallback.onSuccess(false);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);

        if (!mFailed) {
            if (statusCode == 401) {
                if (mError != null) {

                    try {
                        JSONObject errorJSON = new JSONObject(mError);
                        Logger.v(LOG_TAG, "Error =" + mError);

                        int id = errorJSON.getInt("id");
                        // The reply's id must equal myID. A reply for another request gives a
                        // "Wrong ID" failure instead of a pairing answer.
                        if (myID != id) {
                            Logger.v(LOG_TAG, "Not our transaction ID!");
                            notifyFailure(new Exception("Wrong ID"));
                            return;
                        } else {
                            Logger.v(LOG_TAG, "Found my transaction ID!");
                        }

                        JSONArray error = errorJSON.getJSONArray("error");
                        int errorcode = error.getInt(0);
                        // An error code of 401 inside a 401 reply is read as a rejected pairing
                        // code and reported as false rather than as a failure.
                        if (401 == errorcode) {
                            Logger.v(LOG_TAG, "Found error code 401!");
                            mCallback.onSuccess(false);
                        } else {
                            Logger.v(LOG_TAG,
                                    "Didn't find error code 401 but got error="
                                            + errorcode);
                            notifyFailure(new Exception("Unkown Error Code "
                                    + errorcode));
                        }
                    } catch (JSONException e1) {
                        notifyFailure(e1);
                    }
                }
            }
        }
    }
}
