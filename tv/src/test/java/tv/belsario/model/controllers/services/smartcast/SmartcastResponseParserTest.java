/*
 * Checks that SmartcastResponseParser reads the pairing request token and the auth token from ITEM
 * only when STATUS.RESULT is success.
 */
package tv.belsario.model.controllers.services.smartcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartcastResponseParserTest {

    private final SmartcastResponseParser parser = new SmartcastResponseParser();

    @Test
    public void payloadIsReadOnlyFromASuccessfulResult() throws Exception {
        JSONObject success = new JSONObject(
                "{\"STATUS\":{\"RESULT\":\"success\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":42,\"AUTH_TOKEN\":\"Z2\"}}");
        JSONObject blocked = new JSONObject(
                "{\"STATUS\":{\"RESULT\":\"BLOCKED\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":42,\"AUTH_TOKEN\":\"Z2\"}}");

        assertEquals(42, parser.getPairingRequestToken(success));
        assertEquals("Z2", parser.getAuthToken(success));
        // The same ITEM under a BLOCKED result gives 0 for the pairing token and null for the auth
        // token, and a null response also gives null.
        assertEquals(0, parser.getPairingRequestToken(blocked));
        assertNull(parser.getAuthToken(blocked));
        assertNull(parser.getAuthToken(null));
    }
}
