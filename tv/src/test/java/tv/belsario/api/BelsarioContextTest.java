/*
 * Tests BelsarioContext init against the class-wide config service rule and a local metrics
 * service, whose address reaches the SDK through a system property. Each test resets the shared
 * context and turns test mode on first. tearDown stops the library and the metrics service and
 * clears the property, so the next test starts from an uninitialised SDK. The cases are a known
 * app id, an unknown app id, smartPlay called before any init, and the theme of RemoteActivity.
 */
package tv.belsario.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.belsario.R;
import tv.belsario.api.session.BelsarioScreen;
import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.metrics.MetricsEvent;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.stubs.metrics.MetricsService;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class BelsarioContextTest {

    /**
     * A ClassRule, so one config service serves every test in the class.
     */
    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    private final MetricsService metricsService = new MetricsService();

    @Before
    public void setUp() throws Exception {
        // Set before the reset, so anything the context sends to metrics afterwards goes to this
        // service; start returns the address it listens on.
        System.setProperty(ServiceAddresses.METRICS_SERVICE, metricsService.start());
        // Clears the shared context, so state left by an earlier test cannot leak into this one.
        BelsarioContext.reset();
        // Discovery then scans with its test scanner rather than the network.
        BelsarioContext.getInstance().setTestMode(true, false);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The library is stopped before the metrics service, so nothing it still sends meets a
        // closed service.
        ConfigServiceRule.stopLibrary();
        metricsService.stop();
        System.clearProperty(ServiceAddresses.METRICS_SERVICE);
    }

    /** Inits the shared context and returns what the init callback got: true, or the error. */
    private static Object init(String appId, boolean[] sdkReady) throws InterruptedException {
        // Registered before init, so a ready signal raised during init is caught; the lambda
        // writes through the array because it cannot assign a local variable.
        BelsarioContext.getInstance().addSDKReadyListener(() -> sdkReady[0] = true);
        return ConfigServiceRule.initContext(appId);
    }

    @Test
    public void initWithKnownAppIdEndsReadyActiveAndDiscovering() throws Exception {
        boolean[] sdkReady = new boolean[1];

        // True is what initContext returns when the init callback succeeded.
        assertEquals(true, init("demo-app", sdkReady));
        assertTrue(sdkReady[0]);
        assertTrue(BelsarioContext.getInstance().isSDKActive());
        assertTrue(DiscoveryManager.getInstance().didInitScanPostConfig);
        // The SDK's own metrics reach the metrics service.
        JSONObject event = metricsService.awaitEvent(MetricsEvent.DEVICE_DISCOVERY_STARTED.name(), 10000);
        // awaitEvent waits up to 10000 ms, and a null result means the event never arrived.
        assertNotNull("no DEVICE_DISCOVERY_STARTED at the metrics service", event);
        JSONObject properties = event.getJSONObject("properties");
        assertTrue(properties.has("distinct_id"));
        assertEquals("6.7.7-ug-rc13", properties.getString("REMOTE_SDK_VERSION"));
    }

    @Test
    public void initWithUnknownAppIdFailsAndStaysInactive() throws Exception {
        boolean[] sdkReady = new boolean[1];

        // For an unknown app id, init returns the error instead of true.
        assertTrue(init("unknown-app", sdkReady) instanceof BelsarioError);
        // A failed init must never call the ready listener.
        assertFalse(sdkReady[0]);
        assertFalse(BelsarioContext.getInstance().isSDKActive());
    }

    @Test
    public void smartPlayBeforeInitLeavesTheVideoToThePhone() {
        final BelsarioStatus[] playOnPhone = new BelsarioStatus[1];
        // Called with a null first argument and no init, and the request's callback only records
        // what doPlayOnPhone receives.
        BelsarioContext.getInstance().smartPlay(null, new BelsarioRequest("video", 0, new BelsarioRequest.Callback() {
            @Override
            public void didPlayOnTV(BelsarioScreen screen) {
            }

            @Override
            public void doPlayOnPhone(BelsarioStatus status) {
                playOnPhone[0] = status;
            }
        }), new SmartPlayOptions());

        // Passes only when doPlayOnPhone was called with some status.
        assertNotNull(playOnPhone[0]);
    }

    @Test
    public void remoteActivityStartsWithItsThemeAndAnActionBar() throws Exception {
        // Its result is ignored here; the context is initialised for the known app id before the
        // activity is built.
        init("demo-app", new boolean[1]);

        // setup drives the activity through create, start and resume.
        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        RemoteActivity activity = controller.get();
        assertTrue(activity.getSupportActionBar().isShowing());
        // Reads the boolean attribute from the activity's theme; its default is false, so the
        // assertion passes only when the theme sets the attribute to true.
        TypedArray theme = activity.obtainStyledAttributes(new int[] { R.attr.vzb_actionBarShowDismissXButton });
        assertTrue(theme.getBoolean(0, false));
        // The TypedArray from obtainStyledAttributes is handed back once it has been read.
        theme.recycle();
        activity.finish();
        // Ends the lifecycle, so the activity does not stay resumed into later tests.
        controller.pause().stop().destroy();
    }
}
