/*
 * Runs DIALController.cmdIsAppAvailable under a Turkish default locale against a DIAL TV started
 * by StandIns with an empty app list. It expects FALSE and an INSTALLABLE app state.
 */
package tv.belsario.model.controllers.services.dial;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.stubs.dial.DialTv;
import tv.belsario.stubs.tv.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DIALControllerTest {

    @Test
    public void aPhoneSetToTurkishReadsTheStateOfAnAppToInstall() throws Exception {
        // The default locale is process-wide, so it is saved here and restored in the finally
        // block.
        Locale locale = Locale.getDefault();
        StandIns standIns = StandIns.start(new StringReader("[{\"type\": \"DIAL\", \"name\": \"Den\","
                + " \"address\": \"127.0.0.16\", \"apps\": []}]"), null, "127.0.0.1");
        try {
            Locale.setDefault(new Locale("tr", "TR"));
            SSDPServiceInstance service = new SSDPServiceInstance();
            // The control URL combines the TV's address, DialTv.PORT and the DialTv.APPS path.
            service.mControlURL = "http://127.0.0.16:" + DialTv.PORT + DialTv.APPS;
            DIALController controller = new DIALController("BelsarioPlayer", service);
            assertEquals(Boolean.FALSE, ConfigServiceRule.result(controller::cmdIsAppAvailable));
            assertEquals(AppState.INSTALLABLE, controller.mAppState);
        } finally {
            Locale.setDefault(locale);
            standIns.stop();
        }
    }
}
