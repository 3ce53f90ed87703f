package tv.belsario.config.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings about the devices' systems (the config document's "system" object). A missing setting
 * throws, so that callers use their own fallback.
 */
public class SystemConfig {

    private final JSONObject mJson;

    public SystemConfig(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
    }

    /** The lowest LG webOS version that pairs with an 8-digit PIN code. */
    public String getLGWebOSVersionFor8DigitPinCode() throws JSONException {
        return mJson.getString("lgWebOSVersionFor8DigitPinCode");
    }

    /** The key that LG webOS is sent to wake it up. */
    public String getLGWebOSWakeUpKey() throws JSONException {
        return mJson.getString("lgWebOSWakeUpKey");
    }
}
