package tv.belsario.config.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.ISDKInitCallback;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.stubs.config.ConfigService;
import tv.belsario.utils.BelsarioError;

/**
 * A class rule that starts the config service stand-in and points the library at it.
 */
public class ConfigServiceRule extends ExternalResource {

    private final ConfigService mService = new ConfigService();

    @Override
    protected void before() throws Throwable {
        System.setProperty(ServiceAddresses.CONFIG_SERVICE, mService.start());
    }

    @Override
    protected void after() {
        mService.stop();
        System.clearProperty(ServiceAddresses.CONFIG_SERVICE);
    }

    /** Runs the main looper until a callback has put its result in result[0]; returns it. */
    public static Object awaitResult(Object[] result) throws InterruptedException {
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** Inits a context (the shared one, as the host app does); returns "ready", or the init's error. */
    public static Object init(BelsarioContext context, String appId) throws InterruptedException {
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
        return awaitResult(result);
    }
}
