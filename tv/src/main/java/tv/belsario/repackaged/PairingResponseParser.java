/*
 * Reads fields out of a pairing JSON reply. isSuccess passes only when STATUS.RESULT equals
 * SUCCESS, ignoring case, and both getters call it first. A failed or null reply therefore gives 0
 * for the request token and null for the auth token. Both values are read from the ITEM object.
 */
package tv.belsario.repackaged;

import org.json.JSONObject;

public class PairingResponseParser {

    public boolean isSuccess(JSONObject jsonResponse) {
        if (jsonResponse != null) {
            JSONObject status = jsonResponse.optJSONObject("STATUS");
            if (status != null) {
                String result = status.optString("RESULT");
                if ("SUCCESS".equalsIgnoreCase(result)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPairingReqToken(JSONObject jsonResponse){
        if(!isSuccess(jsonResponse)){
            return 0;
        }
        if (jsonResponse != null) {
            JSONObject item = jsonResponse.optJSONObject("ITEM");
            if(item != null) {
                // A missing PAIRING_REQ_TOKEN, or one that cannot be read as a number, also gives
                // 0, the same value a failed reply gives.
                int pairingReqToken = item.optInt("PAIRING_REQ_TOKEN", 0);
                return pairingReqToken;
            }
        }

        return 0;
    }

    public String getAuthToken(JSONObject jsonResponse){
        if(!isSuccess(jsonResponse)){
            return null;
        }
        if (jsonResponse != null) {
            JSONObject item = jsonResponse.optJSONObject("ITEM");
            if(item != null) {
                // The null fallback makes a missing AUTH_TOKEN return null, the same result as a
                // failed reply.
                String authToken = item.optString("AUTH_TOKEN", null);
                return authToken;
            }
        }

        return null;
    }

}
