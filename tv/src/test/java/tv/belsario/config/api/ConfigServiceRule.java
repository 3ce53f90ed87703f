package tv.belsario.config.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.function.Consumer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.discovery.scanners.mdns.MdnsScanner;
import tv.belsario.model.discovery.scanners.samsungmsf.MSFScanner;
import tv.belsario.model.discovery.scanners.ssdp.SSDPScanner;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.config.ConfigService;
import tv.belsario.stubs.metrics.MetricsService;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * A class rule that starts the config service stand-in and points the library at it.
 */
public class ConfigServiceRule extends ExternalResource {

    private final ConfigService mService = new ConfigService();
    private MetricsService mMetrics;

    @Override
    protected void before() throws Throwable {
        System.setProperty(ServiceAddresses.CONFIG_SERVICE, mService.start());
    }

    @Override
    protected void after() {
        mService.stop();
        System.clearProperty(ServiceAddresses.CONFIG_SERVICE);
        if (mMetrics != null) {
            try {
                stopLibrary();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            mMetrics.stop();
            System.clearProperty(ServiceAddresses.METRICS_SERVICE);
        }
    }

    /** Starts the library for the demo app, as the host app does, with its metrics going to a stand-in. */
    public void startLibrary() throws Exception {
        if (mMetrics == null) {
            mMetrics = new MetricsService();
            System.setProperty(ServiceAddresses.METRICS_SERVICE, mMetrics.start());
        }
        assertEquals(true, initContext("demo-app"));
    }

    /** Inits the shared context for that app id; returns what the init callback got: true, or the error. */
    public static Object initContext(String appId) throws InterruptedException {
        final Object[] result = new Object[1];
        BelsarioContext.getInstance().init(RuntimeEnvironment.getApplication(), appId, new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        });
        return awaitResult(result);
    }

    /**
     * Stops what a start of the library left running: the context, discovery (once the device cache
     * has emptied on its own thread and its change has been handled on the main thread), its
     * scanners, the metrics and the storage (bound to this test's application; its card times would
     * hold off the next class's smart help) and the stack manager's activities (a RemoteActivity left
     * open would take the next class's cards), so the next start is a first one.
     */
    public static void stopLibrary() throws InterruptedException {
        BelsarioContext.reset();
        // The cache's uninit posts its change (the one with no device id) after its flag is down;
        // the receivers registered before this one, such as the device model that then leaves the
        // connected device, have run once this one has it.
        final Object[] uninitChange = new Object[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("tv.belsario.EXTRA.DEVICE_CACHE_DEVICE_ID")) {
                    uninitChange[0] = true;
                }
            }
        };
        LocalBroadcastManager broadcasts =
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver,
                new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
        if (DiscoveryManager.sInstance != null && DiscoveryManager.getInstance().didInitScan()) {
            DiscoveryManager.getInstance().uninitScan();
            awaitResult(uninitChange);
        }
        for (int i = 0; i < 1000 && (DeviceCache.getInstance().isDeviceCacheInitialized
                || DeviceCache.getInstance().getFoundDeviceCount() != 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        broadcasts.unregisterReceiver(receiver);
        DiscoveryManager.sInstance = null;
        SSDPScanner.sInstance = null;
        MSFScanner.sInstance = null;
        MdnsScanner.sInstance = null;
        MetricsAdapter.disable();
        MetricsAdapter.metrics = null;
        BelsarioStorage.mSharedPref = null;
        BelsarioStorage.mEditor = null;
        BelsarioUi.getStackManager().clear();
    }

    /** Runs the main looper until a callback has put its result in result[0]; returns it. */
    public static Object awaitResult(Object[] result) throws InterruptedException {
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** Runs the main looper until discovery has found the allowed device of that name; returns it. */
    public static DeviceInstance awaitDevice(String friendlyName) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (DeviceInstance device : DeviceCache.getInstance().getAllowedDeviceList()) {
                if (friendlyName.equals(device.mFriendlyName)) {
                    return device;
                }
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** A connection callback that puts true, or the error of a failure or disconnection, in result[0]. */
    public static IAppConnectionController.IAppConnectionCallback connection(final Object[] result) {
        return new IAppConnectionController.IAppConnectionCallback() {
            @Override
            public void onProgressUpdate(int step, String message, int totalSteps) {
            }

            @Override
            public void onConnectionSuccess() {
                result[0] = true;
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                result[0] = error;
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                result[0] = error;
            }
        };
    }

    /** What the call answers: its result, or its error. */
    public static Object result(Consumer<ICommandCallback<Boolean>> call) throws InterruptedException {
        final Object[] result = new Object[1];
        call.accept(callback(result));
        return awaitResult(result);
    }

    /** A command callback that puts its value, or the error, in result[0]. */
    public static ICommandCallback<Boolean> callback(final Object[] result) {
        return new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result[0] = value;
            }

            @Override
            public void onFailure(BelsarioError error) {
                result[0] = error;
            }
        };
    }
}
