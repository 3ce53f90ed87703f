package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class BelsarioContextTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    /** Inits and returns what the init callback got: "ready", or the error. */
    private static Object init(BelsarioContext context, String appId) throws InterruptedException {
        final Object[] result = new Object[1];
        context.init(RuntimeEnvironment.getApplication(), appId, new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                result[0] = "ready";
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        });
        return ConfigServiceRule.awaitResult(result);
    }

    @Test
    public void initWithKnownAppIdEndsReadyAndActive() throws Exception {
        BelsarioContext context = new BelsarioContext();
        final boolean[] sdkReady = new boolean[1];
        context.addSDKReadyListener(() -> sdkReady[0] = true);

        assertEquals("ready", init(context, "demo-app"));
        assertTrue(sdkReady[0]);
        assertTrue(context.isSDKActive());
    }

    @Test
    public void initWithUnknownAppIdFailsAndStaysInactive() throws Exception {
        BelsarioContext context = new BelsarioContext();
        final boolean[] sdkReady = new boolean[1];
        context.addSDKReadyListener(() -> sdkReady[0] = true);

        assertTrue(init(context, "unknown-app") instanceof BelsarioError);
        assertFalse(sdkReady[0]);
        assertFalse(context.isSDKActive());
    }
}
