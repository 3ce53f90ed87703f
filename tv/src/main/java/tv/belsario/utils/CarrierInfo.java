package tv.belsario.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONArray;

/**
 * The phone's carriers for metrics: the SIM's (registered) and the network's it is on (current).
 * Each is a JSONArray of names, empty where there is none.
 */
public class CarrierInfo {

    private final TelephonyManager mTelephonyManager;

    public CarrierInfo(Context context) {
        mTelephonyManager = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public JSONArray getRegisteredCarriers() {
        return names(mTelephonyManager == null ? null : mTelephonyManager.getSimOperatorName());
    }

    public JSONArray getCurrentCarriers() {
        return names(mTelephonyManager == null ? null : mTelephonyManager.getNetworkOperatorName());
    }

    private static JSONArray names(String name) {
        JSONArray names = new JSONArray();
        if (name != null && !name.isEmpty()) {
            names.put(name);
        }
        return names;
    }
}
