/*
 * Drives a DisconnectionMonitor against a TvApp joined to a SyncRelay run in the test process, and
 * checks that the screen app leaving is reported as a sync disconnection. The library starts
 * through the class rule, and the relay's address is set as the SYNC_SERVICE property before the
 * TvApp is launched. The controller's sync client then connects to a channel whose id is built
 * from the two addresses given to TvApp, in reverse order. Once connected, the monitor starts and
 * the TvApp exits. The looper clock then advances in steps until onSyncDisconnected fires, and the
 * client's disconnection reason must be SCREEN_EXIT_WITH_OLLEH.
 */
package tv.belsario.model.controllers.devices.extensions.disconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.ConfigServiceRule;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.services.sync.extensions.connection.ConnectionWithHelloExtension;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.sync.SyncRelay;
import tv.belsario.stubs.sync.TvApp;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class DisconnectionMonitorTest {

    @ClassRule
    public static final ConfigServiceRule CONFIG_SERVICE = new ConfigServiceRule();

    private final SyncRelay mRelay = new SyncRelay();
    private TvApp mTvApp;
    private DisconnectionMonitor mMonitor;

    @After
    public void tearDown() {
        // The monitor is built only after the sync connection succeeds, so it may still be null
        // here.
        if (mMonitor != null) {
            mMonitor.stopMonitoring();
        }
        mTvApp.exit();
        mRelay.stop();
        System.clearProperty(ServiceAddresses.SYNC_SERVICE);
    }

    @Test
    public void theScreenAppsOllehIsReportedAsASyncDisconnection() throws Exception {
        CONFIG_SERVICE.startLibrary();
        String relay = mRelay.start();
        System.setProperty(ServiceAddresses.SYNC_SERVICE, relay);
        mTvApp = new TvApp(relay, "127.0.0.5", "203.0.113.7");
        mTvApp.launch(Collections.<String, String>emptyMap());

        DeviceController controller = new DeviceController(new DeviceInstance());
        // The sync client is set directly on the controller, wrapped in
        // ConnectionWithHelloExtension around a DefaultSyncClient.
        controller.mSyncVideoClient = new ConnectionWithHelloExtension(new DefaultSyncClient());
        final boolean[] connected = new boolean[1];
        final String[] disconnection = new String[1];
        controller.mSyncVideoClient.connect(SyncChannelConfigFactory.createPubnubChannelConfig("203.0.113.7:127.0.0.5"),
                "APP Channel", false, new IChannelProvider.IChannelStatusCallback() {
                    @Override
                    public void onConnectionSuccess() {
                        connected[0] = true;
                    }

                    @Override
                    public void onConnectionFailure(BelsarioError error) {
                        // Any connection failure becomes an AssertionError thrown from the
                        // callback.
                        throw new AssertionError(error);
                    }

                    @Override
                    public void onDisconnection(BelsarioError error) {
                        // Keeps the error string so that the final assertion can check the reason
                        // the client reported.
                        disconnection[0] = error.getError();
                    }
                });
        // Duration.ZERO runs only the looper work that is already due, without moving its clock;
        // the real 10 ms sleeps in await give the connection time to finish.
        await(() -> connected[0], Duration.ZERO);

        final boolean[] reported = new boolean[1];
        mMonitor = new DisconnectionMonitor(controller);
        mMonitor.startMonitoring(new DisconnectionMonitor.DisconnectionListener() {
            @Override
            public void onAppDisconnected() {
            }

            @Override
            public void onSyncDisconnected() {
                reported[0] = true;
            }
        });
        mTvApp.exit();
        // Some 5 s after the last message the monitor checks with hellos, which nobody answers
        // now; the main looper's clock moves on until the check's 60 s have run out.
        await(() -> reported[0], Duration.ofMillis(500));
        // The reason comes from the sync client's onDisconnection callback, not from the monitor's
        // listener, whose methods take no arguments.
        assertEquals("SCREEN_EXIT_WITH_OLLEH", disconnection[0]);
    }

    // Runs the main looper, moving its clock on by step each time, until condition holds.
    private static void await(BooleanSupplier condition, Duration step) {
        // The deadline is 20 s of wall-clock time, separate from the looper clock. With a 500 ms
        // step, 60 s of looper time takes 120 passes and at least 1.2 s of real sleeps.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked before each step, so a condition that never holds fails with "timed out"
            // instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                // The real sleep gives threads other than the main looper time to run between
                // steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
