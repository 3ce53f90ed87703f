// Part of the stand-in TV devices (stubs): fresh secrets (client keys, auth tokens and cookies) and
// launch parameters read from JSON, for the webOS, MSF, SmartCast and Sony stand-ins.
package tv.belsario.stubs.device;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Values {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Values() {
    }

    /** A fresh random hex string of the given number of bytes. */
    public static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A fresh random number from 1 to bound. */
    public static int number(int bound) {
        return 1 + RANDOM.nextInt(bound);
    }

    /** The members of a JSON object as strings (launch parameters); null gives none. */
    public static Map<String, String> strings(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
