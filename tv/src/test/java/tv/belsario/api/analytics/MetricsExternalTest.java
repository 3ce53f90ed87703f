/*
 * Sends a host event through MetricsExternal and checks that a local metrics service receives it
 * with its properties. The service address reaches the SDK through a system property set before
 * MetricsAdapter is initialised and enabled, as the SDK's init does. After each test the adapter
 * is disabled, its static metrics field is set to null and the property is cleared, so every test
 * starts with an uninitialised adapter.
 */
package tv.belsario.api.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.metrics.MetricsProperties;
import tv.belsario.stubs.metrics.MetricsService;

@RunWith(RobolectricTestRunner.class)
public class MetricsExternalTest {

    private final MetricsService service = new MetricsService();

    @Before
    public void startService() throws Exception {
        // Set before init, so the adapter sends its events to this service.
        System.setProperty(ServiceAddresses.METRICS_SERVICE, service.start());
        // As the SDK's init does.
        MetricsAdapter.init(RuntimeEnvironment.getApplication());
        MetricsAdapter.enable();
    }

    @After
    public void stopService() {
        MetricsAdapter.disable();
        // Clearing the static field makes the next init build the adapter's metrics again.
        MetricsAdapter.metrics = null;
        service.stop();
        System.clearProperty(ServiceAddresses.METRICS_SERVICE);
    }

    @Test
    public void hostEventArrivesWithItsProperties() throws Exception {
        MetricsProperties properties = new MetricsProperties();
        properties.put(MetricsProperties.Key.CARD_NAME, "host card");
        // The Key.mobile constant arrives at the service as the string "mobile".
        properties.put(MetricsProperties.Key.REMOTE_DEVICE_SCREEN_TYPE, MetricsProperties.Key.mobile);
        properties.put(MetricsProperties.Key.CURRENT_STAGE_TIME, 42L);

        new MetricsExternal().sendEventWithName(MetricsEvent.CARD_DISMISSED, properties);

        // Waits up to 10000 ms for the event, and returns null if it does not arrive in that time.
        JSONObject event = service.awaitEvent(MetricsEvent.CARD_DISMISSED.name(), 10000);
        assertNotNull("no CARD_DISMISSED at the metrics service", event);
        JSONObject received = event.getJSONObject("properties");
        assertEquals("host card", received.getString("CARD_NAME"));
        assertEquals("mobile", received.getString("REMOTE_DEVICE_SCREEN_TYPE"));
        // A long property stays a number all the way to the service.
        assertEquals(42L, received.getLong("CURRENT_STAGE_TIME"));
    }
}
