/*
 * Walks SonyScalarWebController through pairing with a TV whose PIN is 1357: a check before
 * pairing, a wrong PIN, the right PIN, then a second check. Each command reports through
 * ConfigServiceRule.callback into a one-element array that awaitResult polls. The test ends by
 * forcing a launch to fail and counting the appControl POSTs that the TV logged.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.time.Duration;
import java.util.Collections;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.stubs.sony.SonyTv;
import tv.belsario.stubs.tv.StandIns;
import tv.belsario.utils.BelsarioError;

/**
 * PIN pairing with a stand-in Sony TV: its 401 answers (not paired, wrong PIN) carry the JSON body
 * that the commands read; a command that failed is sent again on each retry.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyScalarWebControllerTest {

    @Test
    public void pairsWithThePinTheTvShowsAndRetriesAFailedCommand() throws Exception {
        StandIns standIns = StandIns.start(new StringReader("[{\"type\": \"SONY\", \"name\": \"Den\","
                + " \"address\": \"127.0.0.14\", \"apps\": [], \"pin\": \"1357\"}]"), null, "127.0.0.1");
        try {
            SSDPServiceInstance service = new SSDPServiceInstance();
            service.mControlURL = "http://127.0.0.14:" + SonyTv.PORT + "/sony";
            SonyScalarWebController controller = new SonyScalarWebController("BelsarioPlayer", service);

            Object[] paired = new Object[1];
            controller.cmdCheckPairing(ConfigServiceRule.callback(paired));
            // The TV is not yet paired, so the check answers FALSE, not an error.
            assertEquals(Boolean.FALSE, ConfigServiceRule.awaitResult(paired));

            Object[] wrongPin = new Object[1];
            controller.cmdConfirmPairing("2468", ConfigServiceRule.callback(wrongPin));
            // A wrong PIN also gives FALSE, and the controller can still pair with the next
            // attempt.
            assertEquals(Boolean.FALSE, ConfigServiceRule.awaitResult(wrongPin));

            Object[] rightPin = new Object[1];
            controller.cmdConfirmPairing("1357", ConfigServiceRule.callback(rightPin));
            assertEquals(Boolean.TRUE, ConfigServiceRule.awaitResult(rightPin));

            Object[] pairedNow = new Object[1];
            controller.cmdCheckPairing(ConfigServiceRule.callback(pairedNow));
            // After the right PIN, the same check gives TRUE.
            assertEquals(Boolean.TRUE, ConfigServiceRule.awaitResult(pairedNow));

            // a cookie that the TV never gave: each try gets a 401, and the last one's failure is told
            controller.mAuthCookie = "auth=unknown";
            Object[] launched = new Object[1];
            controller.cmdLaunchApp(null, ConfigServiceRule.callback(launched));
            // Retries only progress while the main looper runs, so each pass advances it by 100
            // ms, for at most 1000 passes, until the callback fires; the 10 ms sleep lets HTTP
            // replies arrive from other threads.
            for (int i = 0; i < 1000 && launched[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(String.valueOf(launched[0]), launched[0] instanceof BelsarioError);
            // One first attempt plus LAUNCH_APP_CMD_RETRIES retries: with 2 retries, for example,
            // the TV must have logged exactly 3 POSTs to /sony/appControl.
            assertEquals(1 + controller.LAUNCH_APP_CMD_RETRIES,
                    Collections.frequency(standIns.devices().get(0).received(), "POST /sony/appControl"));
        } finally {
            standIns.stop();
        }
    }
}
