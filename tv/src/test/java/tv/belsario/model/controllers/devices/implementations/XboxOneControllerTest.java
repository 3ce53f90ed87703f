/*
 * Checks that an XboxOneController built on a bare DeviceInstance, which has no DIAL service,
 * answers isAppRunning with a BelsarioError.
 */
package tv.belsario.model.controllers.devices.implementations;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class XboxOneControllerTest {

    @Test
    public void anXboxWithoutADialServiceFailsTheAppStatusCheck() throws Exception {
        Object[] running = new Object[1];
        new XboxOneController(new DeviceInstance()).isAppRunning(ConfigServiceRule.callback(running));
        // The failure message prints whatever the callback received, so a value that is not an
        // error shows up in the report.
        assertTrue(String.valueOf(running[0]), ConfigServiceRule.awaitResult(running) instanceof BelsarioError);
    }
}
