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
import tv.belsario.core.VideoInfo;
import tv.belsario.diagnostics.DiagnosticsManager;
import tv.belsario.environment.Environment;
import tv.belsario.environment.net.NetworkManager;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.model.discovery.manager.DiscoveryManager;
import tv.belsario.model.session.versionCompat.CompatibilityUpdater;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceIpProvider;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.repackaged.CardPluginManagerImpl;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * The library's entry: the host app starts it with one init call from its Application, with its
 * app id and a callback, and hands it its adapters. init keeps the app context (before anything
 * else of the library loads), follows the host's activities, starts metrics, diagnostics and
 * discovery, starts following the network (a local network's coming and going reaches discovery)
 * and fetches the app's config from the config service, whose outcome discovery hears too. The
 * SDK is active once the config says so; then the init callback and the SDK ready listeners hear
 * of it. Until then, and when the fetch fails, it stays inactive, and the entry calls are refused.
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
    private volatile DiagnosticsManager mDiagnosticsManager;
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

    @VisibleForTesting
    public BelsarioContext() {
    }

    /** Drops the shared context and its hold on the config fetch, so that a test starts anew. */
    @VisibleForTesting
    public static synchronized void reset() {
        if (sInstance != null) {
            ConfigManager.getInstance().removeConfigFetchCallback(sInstance.mConfigFetchCallback);
            sInstance = null;
        }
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
        CompatibilityUpdater.performUpdateCheck();
        MetricsAdapter.init(mApplicationContext);
        MetricsAdapter.enable();
        if (mDiagnosticsManager == null) {
            mDiagnosticsManager = new DiagnosticsManager();
        }
        if (mSessionManager == null) {
            mSessionManager = new BelsarioSessionManager();
        }
        // Before the network: the network manager tells discovery at once of a local network.
        // DeviceCache starts from discovery's queue (ServiceHandler) once it scans.
        DiscoveryManager.getInstance().start(application);
        NetworkManager networkManager = Environment.getNetworkManager();
        networkManager.setLocalReachabilityIpProvider(new DeviceIpProvider());
        networkManager.start(mApplicationContext, mLocalNetworkListener);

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
            DiscoveryManager.getInstance().onWifiConnected();
        }

        @Override
        public void onLocalNetworkDisconnected() {
            DiscoveryManager.getInstance().onWifiDisconnected();
        }
    };

    private final ICommandCallback<SDKMode> mConfigFetchCallback = new ICommandCallback<SDKMode>() {
        @Override
        public void onSuccess(SDKMode sdkMode) {
            mSDKActive = sdkMode == SDKMode.ACTIVE;
            Logger.i(LOG_TAG, "Config fetched, SDK mode " + sdkMode);
            DiscoveryManager.getInstance().onConfigFetchSuccess();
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
            DiscoveryManager.getInstance().onConfigFetchFailure();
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

    // UI
    // =============================================================================================

    /** Lays the cards and flows out as that config says; after init, as the UI reads the context. */
    public void setLayoutsConfig(@NonNull LayoutsConfig config) {
        if (mApplicationContext == null) {
            Logger.i(LOG_TAG, "setLayoutsConfig invoked before init");
            return;
        }
        BelsarioUi.updateConfig(config);
    }

    // Entry points: each starts its workflow, unless the SDK is inactive
    // =============================================================================================

    private boolean refuses(String call) {
        if (mSDKActive) {
            return false;
        }
        Logger.i(LOG_TAG, call + " invoked while SDK was inactive");
        return true;
    }

    public void castIcon(Activity activity) {
        if (!refuses("castIcon")) {
            BelsarioUi.getWorkflowManager().getEntryPointManager().castIcon(activity);
        }
    }

    public void castBar(Activity activity) {
        if (!refuses("castBar")) {
            BelsarioUi.getWorkflowManager().getEntryPointManager().castBar(activity);
        }
    }

    public void smartHelp(@NonNull SmartHelpOptions options, Activity activity) {
        if (!refuses("smartHelp")) {
            BelsarioUi.getWorkflowManager().getEntryPointManager().smartHelp(options, activity);
        }
    }

    /** Starts from a deep link to one of the host's videos, by its GUID. */
    public void deeplink(String guid, Activity activity) {
        if (!refuses("deeplink")) {
            BelsarioUi.getWorkflowManager().getEntryPointManager().deeplink(guid, activity);
        }
    }

    /** Resumes the flow that waited for the user to sign in. */
    public void postAuth(Activity activity) {
        if (!refuses("postAuth")) {
            BelsarioUi.getWorkflowManager().getEntryPointManager().postAuth(activity);
        }
    }

    /**
     * Offers to play the request's video on a TV. The video becomes the requested one once the
     * host's adapter gave its metadata; the request's callback hears where it played, or that the
     * phone is to play it (also when the SDK is inactive or the metadata can't be had).
     */
    public void smartPlay(final Activity activity, final BelsarioRequest request, final SmartPlayOptions options) {
        if (refuses("smartPlay")) {
            request.getCallback().doPlayOnPhone(new BelsarioStatus());
            return;
        }
        final VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(request.getAppVideoObject());
        videoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata metadata) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        CurrentVideoModel.getInstance().setRequestedVideo(videoInfo, request.getPositionMs());
                        BelsarioUi.getWorkflowManager().getEntryPointManager().smartPlay(activity, request, options);
                    }
                });
            }

            @Override
            public void onFailure(final BelsarioError error) {
                AsyncManager.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        Logger.w(LOG_TAG, "smartPlay without the video's metadata: " + error.getMessage());
                        request.getCallback().doPlayOnPhone(new BelsarioStatus());
                    }
                });
            }
        });
    }
}
