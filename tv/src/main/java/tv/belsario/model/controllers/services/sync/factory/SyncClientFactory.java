package tv.belsario.model.controllers.services.sync.factory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.connection.ConnectionWithHelloExtension;
import tv.belsario.model.controllers.services.sync.extensions.event.EventRoutingExtension;
import tv.belsario.model.controllers.services.sync.extensions.filter.SyncFilterExtension;
import tv.belsario.model.controllers.services.sync.extensions.imageselector.SyncVideoImageSelectorExtension;
import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncStatefulExtension;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCDefaultClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCPositionPollerExtension;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCSyncHybridClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.cache.GuidImageUrlCache;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

/**
 * Factory class for creating the chain of individual model layers to be used for a specific service
 */
public class SyncClientFactory {

    public static final String LOG_TAG = "SyncClientFactory";

    public static final int RECONNECTION_TIMEOUT = 6000;
    public static final int CONNECT_DEFAULT_TIMEOUT = 90000;
    public static final int CONNECT_LONG_TIMEOUT = 120000;
    public static final int CONNECT_VERY_LONG_TIMEOUT = 300000;

    /**
     * Source retention means this annotation is dropped at compile time and only guides tools that
     * read the source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectTimeout {
    }

    // LayoutConfig types
    public final static String LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL = "full_portrait_image_interstitial";

    //region CREATE AND BUILD LAYERS

    /**
     * Create the sync client stack and associate it with a specific controller
     *
     * @param controllerType Controller the client will be associated to
     * @return Sync client controlled by the controller with the specific capabilities
     */
    public static BaseSyncClient create(DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        // Chromecast chooses its base client from config. Every other device type uses
        // DefaultSyncClient with the full extension chain.
        if (controllerType.equals(DeviceControllerType.CHROMECAST)) {
            return createGCWithExtensions(deviceInstance, controllerType);
        }

        BaseSyncClient client = new DefaultSyncClient();

        return createSyncWithBase(client, deviceInstance, controllerType);
    }

    /**
     * Each extension wraps the client built so far, so ConnectionWithHelloExtension is innermost.
     * The SyncStatefulExtension added last is the object returned and handles calls first.
     */
    public static BaseSyncClient createSyncWithBase(BaseSyncClient client, DeviceInstance deviceInstance, DeviceControllerType controllerType) {

        // add extensions one by one in the order they will be called
        // starting from the point closest to the client

        // ----------------------------------------------------------
        // >> SYNC HELLO HANDLING
        // ----------------------------------------------------------

        // Parse Hello messages and perform any necessary state management
        client = new ConnectionWithHelloExtension(client, controllerType.mConnectionTimeout);

        // ----------------------------------------------------------
        // >> SYNC SENDING FILTERING HANDLING
        // ----------------------------------------------------------

        // Prevent sync messages from repeatedly being sent with same status
        client = new SyncFilterExtension(client);

        // ----------------------------------------------------------
        // >> SYNC VIDEO IMAGE SELECTION
        // ----------------------------------------------------------
        if (LAYOUT_FULL_PORTRAIT_IMAGE_INTERSTITIAL.equals(UiConfigManager.getInstance().getCardPlayerLayout())) {
            // The layout is read once at creation, so a later layout change does not add or remove
            // this extension on an existing client.
            GuidImageUrlCache guidImageUrlCache = GuidImageUrlCache.getInstance();
            client = new SyncVideoImageSelectorExtension(client, guidImageUrlCache);
        }

        // ----------------------------------------------------------
        // >> SYNC EVENT ROUTING
        // ----------------------------------------------------------
        // Route events from sync message to event bus
        client = new EventRoutingExtension(client);

        // Track important state and provide easily access
        client = new SyncStatefulExtension(client);

        // Keeping SyncStatefulExtension outermost means callers get their connection success only
        // after the first sync message.
        return client;

    }

    public static BaseSyncClient createGCWithExtensions(DeviceInstance deviceInstance, DeviceControllerType controllerType) {
        LayoutsConfig.ChromecastSyncType chromecastSyncType = UiConfigManager.getInstance().getChromecastSyncType();
        // Calling equals on the constant keeps a null sync type from throwing; null falls through
        // to the sync-only branch.
        if (LayoutsConfig.ChromecastSyncType.GOOGLECAST.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using GC ONLY client for Chromecast");
            // This branch skips hello handling, filtering, image selection and event routing. The
            // position poller wraps the stateful extension, so the poller is outermost here.
            BaseSyncClient client = new GCDefaultClient();
            client = new SyncStatefulExtension(client);
            client = new GCPositionPollerExtension(client);
            return client;
        } else if (LayoutsConfig.ChromecastSyncType.GOOGLECAST_CUSTOM_CHANNEL.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using GC WITH CUSTOM CHANNEL client for Chromecast");
            BaseSyncClient client = new GCCustomChannelClient();
            return createSyncWithBase(client, deviceInstance, controllerType);
        } else if (LayoutsConfig.ChromecastSyncType.HYBRID.equals(chromecastSyncType)) {
            Logger.v(LOG_TAG, "Using HYBRID client for Chromecast");
            BaseSyncClient client = new GCSyncHybridClient();
            return createSyncWithBase(client, deviceInstance, controllerType);
        } else {
            // Any other or null sync type builds the same chain as non-Chromecast devices.
            Logger.v(LOG_TAG, "Using SYNC ONLY for Chromecast");
            BaseSyncClient client = new DefaultSyncClient();
            return createSyncWithBase(client, deviceInstance, controllerType);
        }
    }
    //endregion
}
