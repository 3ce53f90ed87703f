/*
 * Reads the JSON envelope returned by the device: a STATUS object whose RESULT marks success, and
 * an ITEM object carrying payload fields. The getters return 0 or null unless the status is a
 * success.
 */
package tv.belsario.model.controllers.services.smartcast;

import org.json.JSONObject;

public class SmartcastResponseParser {

    /**
     * Null-safe: a null response, a missing STATUS, or any RESULT other than SUCCESS yields false.
     * Case is ignored, so "success" also counts.
     */
    public boolean isResultSuccess(JSONObject responseJSONObject) {

        boolean success = false;
        JSONObject statusObj;

        if (responseJSONObject != null) {
            if ((statusObj = responseJSONObject.optJSONObject("STATUS")) != null) {
                if ("SUCCESS".equalsIgnoreCase(statusObj.optString("RESULT"))) {
                    success = true;
                }
            }

        }

        return success;
    }

    /**
     * A result of 0 doubles as "no token", which SmartcastController treats as no new token.
     */
    public int getPairingRequestToken(JSONObject responseJSONObject) {

        int pairingRequestToken = 0;

        if (!isResultSuccess(responseJSONObject)) {
            return pairingRequestToken;
        }

        JSONObject itemObj;
        if (responseJSONObject != null) {
            if ((itemObj = responseJSONObject.optJSONObject("ITEM")) != null) {
                pairingRequestToken = itemObj.optInt("PAIRING_REQ_TOKEN", 0);
            }
        }

        return pairingRequestToken;
    }

    /**
     * Returns null when the status fails or when ITEM or AUTH_TOKEN is absent;
     * ConfirmPairingCommand stores the result only when it is non-null.
     */
    public String getAuthToken(JSONObject responseJSONObject) {

        String authToken = null;

        if (!isResultSuccess(responseJSONObject)) {
            return authToken;
        }

        JSONObject itemObj;
        if (responseJSONObject != null) {
            if ((itemObj = responseJSONObject.optJSONObject("ITEM")) != null) {
                authToken = itemObj.optString("AUTH_TOKEN", null);
            }
        }

        return authToken;

    }

}
