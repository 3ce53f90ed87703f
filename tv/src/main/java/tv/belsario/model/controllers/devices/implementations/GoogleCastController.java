/*
 * Connects the app to a Google Cast receiver on one device and keeps the per-session state the
 * rest of the device layer reads. launchApp resets that state and reads the app store id from the
 * device config. If the shared GoogleCastFacade is already connected it goes straight to
 * connectToGoogleCastReceiver; otherwise it first connects to Google Play Services, whose success
 * callback continues down the same path. Joining or launching the receiver ends in
 * onGoogleCastReceiverConnected or onGoogleCastConnectionFailed, and both report to the one stored
 * IAppConnectionCallback. Volume, mute and session id go through the GoogleCastFacade singleton,
 * and mCastListener turns cast events into volume notifications and disconnections.
 */
package tv.belsario.model.controllers.devices.implementations;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.HashMap;
import java.util.Locale;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.controllers.devices.base.VolumeStatusListenerDelegate;
import tv.belsario.model.controllers.services.googlecast.GCJoinAppCommand;
import tv.belsario.model.controllers.services.googlecast.GCLaunchAppCommand;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.implementations.googlecast.GoogleCastFacade;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GoogleCastController extends DeviceController {

    // ----------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------

    public static final String LOG_TAG = "GoogleCastController";


    // ----------------------------------------------------------------
    // Member Variables
    // ----------------------------------------------------------------

    public String mAppStoreID;
    /**
     * Set by onGoogleCastReceiverConnected and cleared by teardown, so it is null before a launch
     * or join succeeds and again after teardown.
     */
    public String mSessionID;
    public CastDevice mCastDevice;
    /**
     * Taken from the device's GOOGLECAST service in the constructor; it supplies the CastDevice to
     * connect to and the media route to select.
     */
    public GoogleCastServiceInstance googleCastServiceInstance;

    // identifying whether the receiver app has been launched.
    public boolean mAppStarted;
    /**
     * Recomputed on every launchApp and passed to GCLaunchAppCommand; a join does not use it.
     */
    public boolean mIsAndroidReceiverCompatible = false;

    // launch app on connection success if google play services are not connected
    public boolean mShouldLaunchAppOnConnection;
    /**
     * When true, connectToGoogleCastReceiver always joins, even if the device reports no running
     * app or a different one.
     */
    public boolean mIsReconnecting;

    // Connection Callback
    public IAppConnectionController.IAppConnectionCallback mConnectionCallback;
    /**
     * Holds the volume listeners; mCastListener.onVolumeChanged pushes the facade's current volume
     * and mute state to them.
     */
    @NonNull
    public final VolumeStatusListenerDelegate mVolumeStatusListenerDelegate;

    // ----------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------

    public GoogleCastController(DeviceInstance deviceInstance) {
        // The device instance must carry a GOOGLECAST service, since its CastDevice is read right
        // after the cast.
        super(deviceInstance);

        googleCastServiceInstance =
                (GoogleCastServiceInstance)mDeviceInstance.mServices.get(ServiceType.GOOGLECAST);

        mCastDevice = googleCastServiceInstance.mCastDevice;

        mAppStarted = false;
        mSessionID = null;
        mShouldLaunchAppOnConnection = false;
        mVolumeStatusListenerDelegate = new VolumeStatusListenerDelegate();
    }

    // ----------------------------------------------------------------
    // DeviceController Methods
    // ----------------------------------------------------------------

    @Override
    public int getResponsivenessCheckLevel() {
        return 1;
    }

    // ---------------------------------------------------------------------------------------------
    // Managing Receiver App on Cast Device
    // ---------------------------------------------------------------------------------------------

    @Override
    public void isAppRunning(ICommandCallback<Boolean> callback) {

        // Both the facade's connection and mAppStarted must be true for the app to count as
        // running; either one alone reports APP_NOT_RUNNING.
        Logger.d(LOG_TAG, String.format(Locale.US,"isAppRunning: GoogleCastApiConnected = %s, appStarted = %s",
                GoogleCastFacade.getInstance().isConnected(), mAppStarted));

        if ( (GoogleCastFacade.getInstance().isConnected() == true) && (mAppStarted == true) ) {
            if (callback != null)
                callback.onSuccess(true);
        } else {
            if (callback != null)
                callback.onFailure(BelsarioError.newError(
                        "APP_NOT_RUNNING",
                        "App is not running"));
        }
    }
    
    /**
     * Delegates to isAppRunning, so it gives the same answer.
     */
    @Override
    public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
        // Google Cast has no way to know this, connected to the cast device means
        // an app is running
        isAppRunning(callback);
    }

    /**
     * Always reports success with true, so the install and app store steps are never needed for
     * this device type.
     */
    @Override
    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        // Assume installed
        callback.onSuccess(true);
    }

    @Override
    public SyncChannelConfig getDefaultSyncChannelConfig() {
        // The layout config picks the sync transport; any value other than
        // GOOGLECAST_CUSTOM_CHANNEL falls through to the PubNub channel keyed by "session_id".
        LayoutsConfig.ChromecastSyncType chromecastSyncType = UiConfigManager.getInstance().getChromecastSyncType();
        return (LayoutsConfig.ChromecastSyncType.GOOGLECAST_CUSTOM_CHANNEL == chromecastSyncType) ?
                SyncChannelConfigFactory.createGoogleCastChannelConfig() :
                SyncChannelConfigFactory.createPubnubChannelConfig("session_id");
    }

    @Override
    public HashMap<String, String> getSyncChannelConfigData(String appId) {
        // Adds two entries on top of the base map: the cast session id and the Chromecast device
        // type name.
        HashMap<String, String> syncChannelData = super.getSyncChannelConfigData(appId);
        // The session id is lowercased, so "ABC12" becomes "abc12"; before a session exists, or
        // after teardown, an empty string is put instead.
        syncChannelData.put("session_id", mSessionID == null ? "" : mSessionID.toLowerCase());
        syncChannelData.put("device_type", DeviceType.CHROMECAST.mConfigName);
        return syncChannelData;
    }

    /**
     * Always returns true at once; the real outcome arrives later through the callback's
     * onConnectionSuccess or onConnectionFailure.
     */
    @Override
    public boolean launchApp(HashMap<String, String> params, boolean reconnect,
            IAppConnectionController.IAppConnectionCallback callback) {

        // These fields are reset at the start of every launch so that values from an earlier
        // session cannot steer this one.
        mConnectionCallback = callback;
        mShouldLaunchAppOnConnection = false;
        mIsReconnecting = reconnect;
        mAppStoreID = "";
        mIsAndroidReceiverCompatible = false;

        // Load app specific config
        ScreenDeviceConfig deviceConfig = mDeviceInstance.getConfig();

        // Without a device config mAppStoreID stays "" and the receiver is treated as not
        // Android-compatible.
        if(deviceConfig != null) {
            mAppStoreID = deviceConfig.mAppStoreId;

            // Compatibility comes from the SONY_ANDROID_TV device type's config, not from this
            // device's config, and holds only when its app type is exactly "full".
            ScreenDeviceConfig screenDeviceConfig = DeviceType.SONY_ANDROID_TV.getDeviceConfig();
            String appType = "";
            if (screenDeviceConfig != null) {
                appType = screenDeviceConfig.mAppType;
            }
            mIsAndroidReceiverCompatible = (appType != null && appType.equals("full"));
        }

        // The flag set in the else branch makes the Play Services success callback continue into
        // connectToGoogleCastReceiver.
        if (GoogleCastFacade.getInstance().isConnected()) {
            Logger.w(LOG_TAG, "launchApp() - already connected to Google Play Services");
            connectToGoogleCastReceiver();
        } else {
            Logger.w(LOG_TAG, "launchApp() - not connected to Google Play Services, connecting");
            mShouldLaunchAppOnConnection = true;
            connectToGooglePlayServices();
        }
        return true;
    }

    /**
     * Teardown runs for every reason; the media route is also released only when the reason is
     * "USER_INVOKED_DISCONNECT", so any other reason leaves the route selected.
     */
    @Override
    public void unLaunchApp(String reason) {
        Logger.v(LOG_TAG, "Teardown from unLaunchApp");
        teardown();

        if (reason != null && reason.equals("USER_INVOKED_DISCONNECT")) {
            Logger.w(LOG_TAG, "Invoking unselect media route");
            unselectMediaRoute();
        }
    }

    @Override
    public float getVolume() {
        return GoogleCastFacade.getInstance().getStreamVolume();
    }

    @Override
    public boolean isMute() {
        return GoogleCastFacade.getInstance().isStreamMute();
    }

    @Override
    public void setVolume(float newVolume) {
        GoogleCastFacade.getInstance().setStreamVolume(newVolume);
    }

    @Override
    public void setMute(boolean isMute) {
        GoogleCastFacade.getInstance().muteStreamVolume(isMute);
    }

    @Override
    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mVolumeStatusListenerDelegate.addListener(volumeStatusListener);
    }

    @Override
    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        mVolumeStatusListenerDelegate.removeListener(volumeStatusListener);
    }

    // ----------------------------------------------------------------
    // Google Cast Connection Methods
    // ----------------------------------------------------------------

    public final void connectToGoogleCastReceiver() {

        // check to see if the receiver application has already been launched
        boolean isCompatibleApplicationRunning = false;

        // An empty or null running app id means nothing compatible runs. Otherwise it must equal
        // mAppStoreID exactly; for example, running "XYZ" with app store id "XYZ" leads to a join.
        String runningAppId = GoogleCastFacade.getInstance().getRunningApplicationId();
        if (!TextUtils.isEmpty(runningAppId)) {
            isCompatibleApplicationRunning = runningAppId.equals(mAppStoreID);
        }

        // A reconnect always joins. For a fresh launch with no matching app, a new receiver app is
        // started instead.
        if (mIsReconnecting == true || isCompatibleApplicationRunning == true) {
            // attempt to join the running receiver application
            joinGoogleCastReceiver();
        } else {
            // attempt to launch the receiver application
            launchGoogleCastReceiver();
        }
    }

    public final void launchGoogleCastReceiver() {
        Logger.d(LOG_TAG, "Launching app with appStoreID = " + mAppStoreID);
        // Both commands report the new session id on success, which feeds
        // onGoogleCastReceiverConnected; on failure they feed onGoogleCastConnectionFailed.
        GCLaunchAppCommand launchAppCommand = new GCLaunchAppCommand(mAppStoreID,
                mIsAndroidReceiverCompatible);
        launchAppCommand.execute(new ICommandCallback<String>() {

            @Override
            public void onSuccess(String sessionID) {
                Logger.d(LOG_TAG, "Launch Google Cast Application succeeded! sessionID = " + sessionID);
                onGoogleCastReceiverConnected(sessionID);
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                Logger.d(LOG_TAG, "Launch Google Cast Application failed! error = " + cmdError.getLocalizedMessage());
                onGoogleCastConnectionFailed(cmdError);
            }
        });
    }

    public final void joinGoogleCastReceiver() {

        Logger.d(LOG_TAG, "Joining app with appStoreID = " + mAppStoreID);
        // A join passes only the app store id; the Android receiver flag is not sent.
        GCJoinAppCommand joinAppCommand = new GCJoinAppCommand(mAppStoreID);
        joinAppCommand.execute(new ICommandCallback<String>() {

            @Override
            public void onSuccess(String sessionID) {
                Logger.d(LOG_TAG, "Joining Google Cast Application succeeded! sessionID = " + sessionID);
                onGoogleCastReceiverConnected(sessionID);
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                Logger.d(LOG_TAG, "Joining Google Cast Application failed! error = " + cmdError.getLocalizedMessage());
                onGoogleCastConnectionFailed(cmdError);
            }
        });
    }

    public final void onGoogleCastReceiverConnected(String sessionID) {
        Logger.d(LOG_TAG, "onGoogleCastReceiverConnected: sessionId = " + sessionID);
        // From here isAppRunning reports true, provided the facade stays connected.
        mAppStarted = true;
        mSessionID = sessionID;

        // The facade must get the session id before the remote media player is registered on it.
        GoogleCastFacade.getInstance().setSessionID(sessionID);
        GoogleCastFacade.getInstance().registerRemoteMediaPlayer();

        selectMediaRoute();

        // The callback is kept after success so that mCastListener can later report a
        // disconnection through it.
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionSuccess();
        }
    }

    /**
     * Safe to call repeatedly: the facade is only touched when it still holds a Google API client,
     * and leaving the app is attempted only while connected or connecting.
     */
    public final void teardown() {
        Logger.v(LOG_TAG, "teardown");

        if (GoogleCastFacade.getInstance().getGoogleApiClient() != null) {
            if (GoogleCastFacade.getInstance().isConnected() || GoogleCastFacade.getInstance().isConnecting()) {
                try {
                    // Any exception from leaving the application is logged and ignored, so the
                    // disconnect and cleanup below still run.
                    Cast.CastApi.leaveApplication(GoogleCastFacade.getInstance().getGoogleApiClient());
                } catch (Exception e) {
                    Logger.w(LOG_TAG, e.getMessage());
                }
                GoogleCastFacade.getInstance().disconnect();
                mAppStarted = false;
            }
            // The listener is removed and the client cleared even when the client was already
            // disconnected, so the next connectToGooglePlayServices starts from nothing.
            GoogleCastFacade.getInstance().unregisterCastListener(mCastListener);
            GoogleCastFacade.getInstance().clearGoogleAPIClient();
        }

        // Set as null explicitly for next session to launch / join fresh
        mSessionID = null;
    }

    // Selects this device's route on the media router, if it has one
    public final void selectMediaRoute() {
        // MediaRouter is used on the UI thread, so the selection is posted there and happens after
        // this method returns.
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {

                MediaRouter mediaRouter = MediaRouter.getInstance(BelsarioContext.getInstance().getApplicationContext());

                try {
                    // With no route info the route is left as is; any exception from selection is
                    // only logged.
                    if (googleCastServiceInstance.mRouteInfo != null) {
                        mediaRouter.selectRoute(googleCastServiceInstance.mRouteInfo);
                    }
                } catch (Exception exp) {
                    Logger.w(LOG_TAG, "Caught exception while selecting route - " + exp.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Posted to the UI thread like selectMediaRoute; it unselects whatever route is current, with
     * the disconnected reason.
     */
    public final void unselectMediaRoute() {

        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {

                MediaRouter mediaRouter = MediaRouter.getInstance(BelsarioContext.getInstance().getApplicationContext());

                try {
                    mediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                } catch (Exception exp) {
                    Logger.w(LOG_TAG, "Caught exception while unselecting route - " + exp.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Registers mCastListener before connecting, so cast events for this session reach it;
     * teardown removes it again.
     */
    public final void connectToGooglePlayServices() {

        Context applicationContext = BelsarioContext.getInstance().getApplicationContext();

        // CastListener listens for cast device specific information
        GoogleCastFacade.getInstance().registerCastListener(mCastListener);

        GoogleCastFacade.getInstance().connect(mCastDevice, applicationContext, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean input) {
                Logger.d(LOG_TAG, "Connected to Google Play Services!");
                // When launchApp found the facade already connected this flag is false, so a later
                // Play Services connect does not start the receiver a second time.
                if (mShouldLaunchAppOnConnection) {
                    connectToGoogleCastReceiver();
                }
            }

            @Override
            public void onFailure(BelsarioError cmdError) {
                Logger.d(LOG_TAG, "Failed to connect to Google Play Services: error = " + cmdError.getLocalizedMessage());
                onGoogleCastConnectionFailed(cmdError);
            }
        });
    }

    /**
     * Tears down first, then reports the failure once; clearing the callback stops a later
     * listener disconnection from reporting again.
     */
    public final void onGoogleCastConnectionFailed(BelsarioError cmdError) {
        Logger.d(LOG_TAG, "onGoogleCastReceiverFailed");
        teardown();
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionFailure(cmdError);
            mConnectionCallback = null;
        }
    }

    /**
     * Registered with the facade in connectToGooglePlayServices and removed in teardown; it shares
     * mAppStarted and mConnectionCallback with the methods above.
     */
    public Cast.Listener mCastListener = new Cast.Listener() {

        @Override
        public void onApplicationStatusChanged() {
            Logger.d(LOG_TAG, "CastListener onApplicationStatusChanged");
        }

        @Override
        public  void onVolumeChanged() {
            Logger.d(LOG_TAG, "CastListener onVolumeChanged");
            // Reads the current volume and mute state from the facade, not from the event, and
            // pushes both to every registered listener.
            mVolumeStatusListenerDelegate.notify(GoogleCastFacade.getInstance().getStreamVolume(),
                    GoogleCastFacade.getInstance().isStreamMute());
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            Logger.d(LOG_TAG, "CastListener Application onApplicationDisconnected: statusCode = " + statusCode);
            // Marks the app as stopped and releases the route, whatever the status code.
            mAppStarted = false;
            unselectMediaRoute();
            if (mConnectionCallback != null) {
                // The disconnection is reported at most once per callback, since the callback is
                // cleared afterwards.
                mConnectionCallback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Google Cast listener disconnected"));
                mConnectionCallback = null;
            }
        }
    };
}
