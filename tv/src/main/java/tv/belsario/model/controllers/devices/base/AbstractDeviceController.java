/*
 * Base class for controllers that drive a playback device. It answers capability questions from a
 * DeviceControllerType, gives failing defaults for pairing, install and key operations, and
 * forwards video commands to a sync client. setDeviceControllerType must be called after
 * construction: otherwise the capability getters log through Logger.wtf and return false or zero.
 * Video, applet and event commands dereference mSyncVideoClient directly, so it must be set before
 * they run. Subclasses override the defaults their device supports; the defaults report an
 * ABSTRACT_METHOD_NOT_IMPLEMENTED error through the callback's failure method.
 */
package tv.belsario.model.controllers.devices.base;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.implementations.GoogleCastController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public abstract class AbstractDeviceController implements IPairingCheckController, IPairingController,
        IInstallCheckController, IInstallController,
        IVideoController {

    public final String LOG_TAG = "DeviceController";

    /**
     * Source of the type, manufacturer, model, address and identifiers that toString prints, so it
     * must be non-null for toString to work.
     */
    public DeviceInstance mDeviceInstance;
    public DeviceControllerType mDeviceControllerType;
    /**
     * Receives all video, applet, exit and event commands; the constructor does not set it, so its
     * owner must assign it before those commands are used.
     */
    public BaseSyncClient mSyncVideoClient;

    // Constructor
    public AbstractDeviceController(DeviceInstance deviceInstance) {
        mDeviceInstance = deviceInstance;
    }

    public void setDeviceControllerType(DeviceControllerType deviceControllerType) {
        mDeviceControllerType = deviceControllerType;
    }

    public BaseSyncClient getSyncVideoClient() {
        return mSyncVideoClient;
    }

    @Override
    public boolean requiresPairing() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mPairingRequired;
    }

    public int getNumberOfPairingDigits() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return 0;
        }
        // This is the number of digits a caller collects for a pairing code; it is 0 when the type
        // is missing.
        return mDeviceControllerType.mPairingDigits;
    }

    /**
     * Reports a failure rather than a false result, so a caller can tell an unsupported check
     * apart from an unpaired device.
     */
    public void checkPairing(ICommandCallback<Boolean> callback) {
        // implementing controller must override for receivers that require pairing
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "Check pairing is not implemented"));
    }

    public void confirmPairing(String pairingCode, ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "Confirm pairing is not implemented"));

    }

    /**
     * These are the values the DeviceResponsivenessCheck annotation accepts;
     * getResponsivenessCheckLevel reports one of them.
     */
    public static final int CANNOT_CHECK_RESPONSIVENESS = 0;
    public static final int CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING = 1;
    public static final int CAN_CHECK_IF_SOME_APP_IS_RUNNING = 2;
    public static final int CAN_CHECK_IF_DEVICE_IS_RESPONSIVE = 3;

    /**
     * Source retention means the annotation only guides lint checks on int arguments and return
     * values; it is gone at runtime, so nothing rejects other ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CANNOT_CHECK_RESPONSIVENESS,
            CAN_CHECK_IF_SPECIFIC_APP_IS_RUNNING,
            CAN_CHECK_IF_SOME_APP_IS_RUNNING,
            CAN_CHECK_IF_DEVICE_IS_RESPONSIVE
    })
    public @interface DeviceResponsivenessCheck {
    }


    /**
     * The default tells callers that no responsiveness probe is available; a controller that
     * implements isAppRunning or isAnyAppRunning can override it to report a higher level.
     */
    public int getResponsivenessCheckLevel() {
        return CANNOT_CHECK_RESPONSIVENESS;
    }

    public abstract void isAppRunning(ICommandCallback<Boolean> callback);

    public abstract void isAnyAppRunning(ICommandCallback<Boolean> callback);

    public abstract String getAppID();

    public boolean requiresAppInstall() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mAppInstallRequired;
    }

    public void isAppInstalled(ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "Is app installed check is not implemented"));
    }

    public boolean canLaunchAppStore() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mCanLaunchAppStore;
    }

    public boolean canConfirmAppInstall() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mCanConfirmAppInstall;
    }

    public void launchAppStore(ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "launchAppStore() not implemented"));
    }

    public void confirmAppInstall(ICommandCallback<Boolean> callback) {
        // implementing controller must override this for receivers that requires install confirmation
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "confirmAppInstall() not implemented"));
    }

    public void cancelAppInstall(ICommandCallback<Boolean> callback) {
        // implementing controller must override this for receivers that require app install
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "cancelAppInstall() not implemented"));

    }

    public void pollAppInstalled(ICommandCallback<Boolean> callback) {
        // implementing controller must override this for receivers that require additional checking on
        // if the app gets installed successfully
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "pollAppInstalled() not implemented"));

    }

    /**
     * Failure goes through onConnectionFailure rather than a Boolean callback, and this default
     * ignores both data and onlyConnect.
     */
    public void launchAndConnect(HashMap<String, String> data, boolean onlyConnect,
                                 IAppConnectionController.IAppConnectionCallback callback) {
        callback.onConnectionFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "launchAndConnect() not implemented"));
    }

    // Disconnect from device
    public void disconnect(boolean shouldStopVideo, String exitReason) {
        // exitReason must be non-null because it is compared with equalsIgnoreCase, and
        // mSyncVideoClient must be set when the reason is a user disconnect.
        Logger.d(LOG_TAG, "In Disconnect shouldStopVideo = " + shouldStopVideo);

        // stop video if client disconnects while it is playing on receiver
        if (shouldStopVideo) {
            Logger.d(LOG_TAG, "Calling stop video");
            // Playback is stopped through the shared CurrentVideoModel rather than the sync
            // client, and this happens before any exit message is sent.
            CurrentVideoModel.getInstance().stop();
        }

        // send exit before disconnect
        if (exitReason.equalsIgnoreCase("USER_INVOKED_DISCONNECT")) {
            // Only a reason equal to USER_INVOKED_DISCONNECT, in any letter case, sends exit; any
            // other reason sends nothing through the sync client.
            mSyncVideoClient.exit(exitReason);
        }
    }

    // ---------------------------------------------------------
    // IVideoController
    // ---------------------------------------------------------

    public void start(VideoInfo videoInfo) {
        // Starts playback from the beginning by passing a position of 0.
        start(videoInfo, 0);
    }

    public void start(VideoInfo videoInfo, long positionMillis) {
        Logger.d(LOG_TAG, String.format("START_VIDEO: Sending command on channel=%s for video=%s", mSyncVideoClient.getSyncChannelId(), videoInfo));
        mSyncVideoClient.start(videoInfo, positionMillis);
    }

    public void stop(VideoInfo videoInfo, String reason) {
        mSyncVideoClient.stop(videoInfo, reason);
    }

    public void play(VideoInfo videoInfo) {
        mSyncVideoClient.play(videoInfo);
    }

    public void pause(VideoInfo videoInfo) {
        mSyncVideoClient.pause(videoInfo);
    }

    public void seek(VideoInfo videoInfo, long positionMillis) {
        mSyncVideoClient.seek(videoInfo, positionMillis);
    }

    public boolean isVideoPlaying() {
        // Playback state comes from the sync client, not from CurrentVideoModel.
        return mSyncVideoClient.isVideoPlaying();
    }

    public boolean supportsClosedCaptions() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mSupportsClosedCaptions;
    }

    public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> trackInfoList) {
        mSyncVideoClient.setActiveTracks(videoInfo, trackInfoList);
    }

    public VideoTrackStatus getTrackStatus() {
        return mSyncVideoClient.getTrackStatus();
    }

    public boolean supportsVolumeControl() {
        if (mDeviceControllerType == null) {
            // mDeviceControllerType should not be null at this point
            Logger.wtf();
            return false;
        }
        return mDeviceControllerType.mSupportsVolumeControl;
    }

    // Return a value between 0.0 to 1.0
    public float getVolume() {
        // This zero and the no-op volume methods below apply to any controller that does not
        // override them; supportsVolumeControl reports whether volume handling is available.
        return 0;
    }

    public boolean isMute() {
        return false;
    }

    public void setVolume(float volume){
    }

    public void setMute(boolean mute){
    }

    /**
     * Registration is discarded by default, so a listener added here is never called unless a
     * subclass overrides this, for example by keeping listeners in a VolumeStatusListenerDelegate.
     */
    public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
    }

    public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
    }

    public void launchApplet(String appletId, ICommandCallback<Boolean> callback) {
        mSyncVideoClient.launchApplet(appletId);
        // Success is reported right after the applet id is handed to the sync client, without
        // waiting for the device to confirm the launch.
        callback.onSuccess(true);
    }

    public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "sendKey: invoked on device that doesn't implement it."));
    }

    public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject data) {
        // The event name and data are logged and then forwarded unchanged; both are annotated
        // non-null.
        Logger.d(LOG_TAG, "Send event = " + eventName + " with data = " + data);
        mSyncVideoClient.sendEventWithName(eventName, data);
    }

    public boolean isGoogleCastController() {
        // Class equals matches only GoogleCastController itself, not its subclasses; a missing
        // type or client class gives false without the wtf log the other checks use.
        return (mDeviceControllerType != null &&
                mDeviceControllerType.mClientClass != null &&
                mDeviceControllerType.mClientClass.equals(GoogleCastController.class));
    }

    // ---------------------------------------------------------
    // Class methods
    // ---------------------------------------------------------

    @Override
    public String toString() {
        // The Object array is spread into format's varargs and fills the six placeholders in
        // order; mDeviceInstance and its device type must both be non-null.
        return String.format("[Device TYP:%s MAN:%s MOD:%s IP:%s MOD#:%s ID:%s]",
                new Object[] { mDeviceInstance.getDeviceType().mConfigName, mDeviceInstance.mManufacturer,
                        mDeviceInstance.mModelName, mDeviceInstance.mInternalIP,
                        mDeviceInstance.mModelNumber, mDeviceInstance.mBelsarioUniqueDeviceID });
    }

}
