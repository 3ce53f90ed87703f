package tv.belsario.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.api.plugin.BelsarioPluginManager;
import tv.belsario.api.session.BelsarioSessionManager;
import tv.belsario.auth.DefaultAuthzAdapter;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.NetworkManager;
import tv.belsario.repackaged.CardPluginManagerImpl;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * The library's entry: the host app starts it with one init call from its Application, with its
 * app id and a callback, and hands it its adapters. init keeps the app context (before anything
 * else of the library loads), follows the host's activities, starts following the network and
 * fetches the app's config from the config service. The SDK is active once the config says so;
 * then the init callback and the SDK ready listeners hear of it. Until then, and when the fetch
 * fails, it stays inactive.
 */
public class BelsarioContext {

    public static final String LOG_TAG = "BelsarioContext";

    private static BelsarioContext sInstance;

    /** When the phone last joined a local network (epoch ms); -1 before it has. */
    public volatile long mWifiInitTime = -1;

    private volatile Context mApplicationContext;
    private volatile boolean mSDKActive;
    private volatile boolean mInTestMode;
    private volatile boolean mUseCloudConfigForAllowedDevicesFilter;
    private volatile BelsarioSessionManager mSessionManager;
    private BelsarioPluginManager mPluginManager;
    private volatile IUserAuthenticationAdapter mAuthenticationAdapter;
    private volatile IAuthorizationAdapter mAuthorizationAdapter = new DefaultAuthzAdapter();
    private volatile ISmartPlayAdapter mSmartPlayAdapter;
    private volatile IPlayOnPhoneHandler mPlayOnPhoneHandler;
    private final List<ISDKInitCallback<?>> mInitCallbacks = new CopyOnWriteArrayList<>();
    private final List<SDKReadyListener> mSDKReadyListeners = new CopyOnWriteArrayList<>();
    private final List<ICommandCallback<Boolean>> mConfigFetchListeners = new CopyOnWriteArrayList<>();

    public static synchronized BelsarioContext getInstance() {
        if (sInstance == null) {
            sInstance = new BelsarioContext();
        }
        return sInstance;
    }

    /** The SDK uses getInstance(); a separate instance is for tests. */
    @VisibleForTesting
    public BelsarioContext() {
    }

    // Start
    // =============================================================================================

    /**
     * Starts the SDK for that app id. The callback hears once, on the main thread, whether the SDK
     * became active: onSuccess, or onFailure when the config can't be fetched or keeps the SDK
     * passive for the app.
     */
    public void init(@NonNull Application application, @NonNull String appId, @Nullable ISDKInitCallback<?> callback) {
        Logger.i(LOG_TAG, "init for app " + appId);
        // Kept first: UiConfigManager and the other config holders read it when first loaded.
        mApplicationContext = application.getApplicationContext();
        if (callback != null) {
            mInitCallbacks.add(callback);
        }
        AppStateMonitor.getInstance().init(application);
        if (mSessionManager == null) {
            mSessionManager = new BelsarioSessionManager();
        }
        Environment.getNetworkManager().start(mApplicationContext, mLocalNetworkListener);

        ConfigManager configManager = ConfigManager.getInstance();
        configManager.removeConfigFetchCallback(mConfigFetchCallback);
        configManager.addConfigFetchCallback(mConfigFetchCallback);
        configManager.fetchConfig(appId);
    }

    /** init with the Kotlin callback, which gets the failure's message. */
    public void init(@NonNull Application application, @NonNull String appId, @Nullable final BelsarioInitCallback callback) {
        init(application, appId, callback == null ? null : new ISDKInitCallback<Void>() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(BelsarioError error) {
                callback.onFailure(error.getMessage());
            }
        });
    }

    private final NetworkManager.LocalNetworkListener mLocalNetworkListener = new NetworkManager.LocalNetworkListener() {
        @Override
        public void onLocalNetworkConnected() {
            mWifiInitTime = System.currentTimeMillis();
        }

        @Override
        public void onLocalNetworkDisconnected() {
        }
    };

    private final ICommandCallback<SDKMode> mConfigFetchCallback = new ICommandCallback<SDKMode>() {
        @Override
        public void onSuccess(SDKMode sdkMode) {
            mSDKActive = sdkMode == SDKMode.ACTIVE;
            Logger.i(LOG_TAG, "Config fetched, SDK mode " + sdkMode);
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onSuccess(mSDKActive);
            }
            if (mSDKActive) {
                for (ISDKInitCallback<?> callback : takeInitCallbacks()) {
                    callback.onSuccess();
                }
                for (SDKReadyListener listener : mSDKReadyListeners) {
                    listener.onSDKReady();
                }
            } else {
                BelsarioError error = BelsarioError.newError("SDK_NOT_ACTIVE",
                        "The config keeps the SDK passive for app " + ConfigManager.getInstance().getAppID());
                for (ISDKInitCallback<?> callback : takeInitCallbacks()) {
                    callback.onFailure(error);
                }
            }
        }

        @Override
        public void onFailure(BelsarioError error) {
            mSDKActive = false;
            Logger.w(LOG_TAG, "Config fetch failed, SDK inactive: " + error.getMessage());
            for (ICommandCallback<Boolean> listener : mConfigFetchListeners) {
                listener.onFailure(error);
            }
            for (ISDKInitCallback<?> callback : takeInitCallbacks()) {
                callback.onFailure(error);
            }
        }
    };

    private List<ISDKInitCallback<?>> takeInitCallbacks() {
        List<ISDKInitCallback<?>> callbacks = new CopyOnWriteArrayList<>(mInitCallbacks);
        mInitCallbacks.removeAll(callbacks);
        return callbacks;
    }

    /** Told each time the SDK becomes active; at once when it already is. */
    public void addSDKReadyListener(@NonNull SDKReadyListener listener) {
        mSDKReadyListeners.add(listener);
        if (mSDKActive) {
            listener.onSDKReady();
        }
    }

    public void removeSDKReadyListener(@NonNull SDKReadyListener listener) {
        mSDKReadyListeners.remove(listener);
    }

    /**
     * Told of each config fetch's outcome: onSuccess(whether the SDK is active), or onFailure. A
     * listener may remove itself while being told.
     */
    public void addConfigFetchListener(@NonNull ICommandCallback<Boolean> listener) {
        mConfigFetchListeners.add(listener);
    }

    public void removeConfigFetchListener(@NonNull ICommandCallback<Boolean> listener) {
        mConfigFetchListeners.remove(listener);
    }

    // State
    // =============================================================================================

    /** The host's application context; null before init. */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /** Whether the SDK works for the app: init's config fetch succeeded and made it active. */
    public boolean isSDKActive() {
        return mSDKActive;
    }

    public boolean isInTestMode() {
        return mInTestMode;
    }

    /** In test mode, whether the config's allowed devices still filter the devices found. */
    public boolean shouldUseCloudConfigForAllowedDevicesFilter() {
        return mUseCloudConfigForAllowedDevicesFilter;
    }

    /** Test mode adds the test scanner to discovery; set it before init. */
    public void setTestMode(boolean inTestMode, boolean useCloudConfigForAllowedDevicesFilter) {
        mInTestMode = inTestMode;
        mUseCloudConfigForAllowedDevicesFilter = useCloudConfigForAllowedDevicesFilter;
    }

    /** The host's view of the cast session; null before init. */
    @Nullable
    public BelsarioSessionManager getSessionManager() {
        return mSessionManager;
    }

    /** The device card's plugins: the built-in ones and those the host registers. */
    public synchronized BelsarioPluginManager getPluginManager() {
        if (mPluginManager == null) {
            mPluginManager = new CardPluginManagerImpl(getApplicationContext());
        }
        return mPluginManager;
    }

    // Host adapters
    // =============================================================================================

    /** The host's sign-in; null (the default) plays without asking for authentication. */
    @Nullable
    public IUserAuthenticationAdapter getAuthenticationAdapter() {
        return mAuthenticationAdapter;
    }

    public void setAuthenticationAdapter(@Nullable IUserAuthenticationAdapter adapter) {
        mAuthenticationAdapter = adapter;
    }

    /** The host's authorization; DefaultAuthzAdapter (signed in means authorized) by default. */
    @NonNull
    public IAuthorizationAdapter getAuthorizationAdapter() {
        return mAuthorizationAdapter;
    }

    public void setAuthorizationAdapter(@Nullable IAuthorizationAdapter adapter) {
        mAuthorizationAdapter = adapter != null ? adapter : new DefaultAuthzAdapter();
    }

    /** The host's video catalogue, which smart play, deep links and casting need. */
    public ISmartPlayAdapter getSmartPlayAdapter() {
        return mSmartPlayAdapter;
    }

    public void setSmartPlayAdapter(@Nullable ISmartPlayAdapter adapter) {
        mSmartPlayAdapter = adapter;
    }

    public void setPlayOnPhoneHandler(@Nullable IPlayOnPhoneHandler handler) {
        mPlayOnPhoneHandler = handler;
    }

    /** Hands a video back to the host to play on the phone, through its play-on-phone handler. */
    public void playVideoOnPhone(Activity activity, Object appVideoObject, long positionMs, boolean autoPlay, BelsarioStatus status) {
        IPlayOnPhoneHandler handler = mPlayOnPhoneHandler;
        if (handler == null) {
            Logger.w(LOG_TAG, "No play-on-phone handler; not playing " + appVideoObject + " on the phone");
            return;
        }
        handler.playVideoOnPhone(activity, appVideoObject, positionMs, autoPlay, status);
    }
}
