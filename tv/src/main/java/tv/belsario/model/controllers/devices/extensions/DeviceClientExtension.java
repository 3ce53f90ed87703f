/*
 * Wraps another DeviceController and passes each call on to it, so a subclass can override only
 * the methods whose behaviour it changes and inherit plain forwarding for the rest. The
 * constructor hands the wrapped controller's device instance to the base class, stores the wrapped
 * controller, then runs the extend() hook. Most forwarding methods first write a verbose log line
 * built from the runtime class's simple name. The track, volume, caption, event and cast-type
 * methods forward without logging. Because the wrapper is itself a DeviceController, another
 * extension can take it as its wrapped controller, and calls then pass through each layer in turn.
 */
package tv.belsario.model.controllers.devices.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.belsario.api.VideoTrackInfo;
import tv.belsario.api.session.VideoTrackStatus;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.KeyCode;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.base.IVolumeStatusListener;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class DeviceClientExtension extends DeviceController {

   /**
    * The tag is fixed, but each message starts with getClass().getSimpleName(), so a log line
    * shows which concrete subclass handled the call. For a subclass whose simple name is X,
    * requiresPairing logs "X: requiresPairing" under this tag.
    */
   public final String LOG_TAG = "DeviceClientExtension";

   /**
    * Every forwarding method calls through this field. Only the constructor assigns it, and the
    * annotation only relaxes visibility so tests can reach it.
    */
   @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
   public DeviceController mExtendedDeviceClient;

   /**
    * A null argument fails with a NullPointerException when the super call reads its device
    * instance, before anything is stored.
    */
   public DeviceClientExtension(DeviceController deviceClient) {
      // Java requires the super call to come first. Passing the wrapped controller's device
      // instance means the wrapper and the wrapped controller start out sharing the same
      // DeviceInstance reference.
      super(deviceClient.mDeviceInstance);
      mExtendedDeviceClient = deviceClient;
      // extend() runs only after the field is assigned, so an override can use the wrapped
      // controller. Java runs a subclass's own field initializers only after this constructor
      // returns, so at this point an override still sees those fields at their default values.
      extend();
   }

   // To be implemented by subclass
   public void extend() {}

   @Override
   public boolean requiresPairing() {
      Logger.v(LOG_TAG, String.format("%s: requiresPairing", this.getClass().getSimpleName()));
      // The answer comes from the wrapped controller, so a wrapper reports pairing needs exactly
      // as the underlying device does unless a subclass overrides this.
      return mExtendedDeviceClient.requiresPairing();
   }

   @Override
   public int getNumberOfPairingDigits() {
      Logger.v(LOG_TAG, String.format("%s: getNumberOfPairingDigits", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.getNumberOfPairingDigits();
   }

   @Override
   public void checkPairing(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: checkPairing", this.getClass().getSimpleName()));
      // The callback goes to the wrapped controller unchanged, so that controller alone decides
      // when, and on which thread, it fires.
      mExtendedDeviceClient.checkPairing(callback);
   }

   @Override
   public void confirmPairing(String pin, ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: confirmPairing", this.getClass().getSimpleName()));
      mExtendedDeviceClient.confirmPairing(pin, callback);
   }

   @Override
   public int getResponsivenessCheckLevel() {
      Logger.v(LOG_TAG, String.format("%s: getResponsivenessCheckLevel", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.getResponsivenessCheckLevel();
   }

   @Override
   public void isAppRunning(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: isAppRunning", this.getClass().getSimpleName()));
      mExtendedDeviceClient.isAppRunning(callback);
   }

   @Override
   public void isAnyAppRunning(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: isAnyAppRunning", this.getClass().getSimpleName()));
      mExtendedDeviceClient.isAnyAppRunning(callback);
   }

   @Override
   public boolean requiresAppInstall() {
      Logger.v(LOG_TAG, String.format("%s: requiresAppInstall", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.requiresAppInstall();
   }

   @Override
   public void isAppInstalled(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: isAppInstalled", this.getClass().getSimpleName()));
      mExtendedDeviceClient.isAppInstalled(callback);
   }

   @Override
   public boolean canLaunchAppStore() {
      Logger.v(LOG_TAG, String.format("%s: canLaunchAppStore", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.canLaunchAppStore();
   }

   @Override
   public boolean canConfirmAppInstall() {
      Logger.v(LOG_TAG, String.format("%s: canConfirmAppInstall", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.canConfirmAppInstall();
   }

   @Override
   public void launchAppStore(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: launchAppStore", this.getClass().getSimpleName()));
      mExtendedDeviceClient.launchAppStore(callback);
   }

   @Override
   public void confirmAppInstall(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: confirmAppInstall", this.getClass().getSimpleName()));
      mExtendedDeviceClient.confirmAppInstall(callback);
   }

   @Override
   public void cancelAppInstall(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: cancelAppInstall", this.getClass().getSimpleName()));
      mExtendedDeviceClient.cancelAppInstall(callback);
   }

   @Override
   public void pollAppInstalled(ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: pollAppInstalled", this.getClass().getSimpleName()));
      mExtendedDeviceClient.pollAppInstalled(callback);
   }

   /**
    * The deep-link map and install-check flag are forwarded as given. Any change to them has to
    * happen in a subclass override before it calls super.
    */
   @Override
   public void launchAndConnect(HashMap<String, String> deepLink, boolean checkInstall, IAppConnectionController.IAppConnectionCallback callback) {
      Logger.v(LOG_TAG, String.format("%s: launchAndConnect", this.getClass().getSimpleName()));
      mExtendedDeviceClient.launchAndConnect(deepLink, checkInstall, callback);
   }

   @Override
   public void disconnect(boolean stop, String reason) {
      // This is the only method that logs at debug level rather than verbose, and its message uses
      // a different wording, so searches for disconnects need this format.
      Logger.d(LOG_TAG, String.format("In disconnect %s", this.getClass().getSimpleName()));
      mExtendedDeviceClient.disconnect(stop, reason);
   }

   @Override
   public void start(VideoInfo videoInfo) {
      Logger.v(LOG_TAG, String.format("%s: start", this.getClass().getSimpleName()));
      mExtendedDeviceClient.start(videoInfo);
   }

   @Override
   public void start(VideoInfo videoInfo, long position) {
      // The position is a long, formatted with %d. A value of 5000 logs as "X: start with
      // position: 5000".
      Logger.v(LOG_TAG, String.format("%s: start with position: %d", this.getClass().getSimpleName(), position));
      mExtendedDeviceClient.start(videoInfo, position);
   }

   @Override
   public void stop(VideoInfo stopVideoInfo, String reason) {
      // The stop reason appears in the log before forwarding, so it is recorded even if the
      // wrapped controller ignores it.
      Logger.v(LOG_TAG, String.format("%s: stop with reason: %s", this.getClass().getSimpleName(), reason));
      mExtendedDeviceClient.stop(stopVideoInfo, reason);
   }

   @Override
   public void play(VideoInfo videoInfo) {
      Logger.v(LOG_TAG, String.format("%s: play", this.getClass().getSimpleName()));
      mExtendedDeviceClient.play(videoInfo);
   }

   @Override
   public void pause(VideoInfo videoInfo) {
      Logger.v(LOG_TAG, String.format("%s: pause", this.getClass().getSimpleName()));
      mExtendedDeviceClient.pause(videoInfo);
   }

   @Override
   public void seek(VideoInfo videoInfo, long position) {
      Logger.v(LOG_TAG, String.format("%s: seek", this.getClass().getSimpleName()));
      // The seek position is not logged here, only the method name, unlike the positioned start
      // above.
      mExtendedDeviceClient.seek(videoInfo, position);
   }

   @Override
   public boolean isVideoPlaying() {
      Logger.v(LOG_TAG, String.format("%s: isVideoPlaying", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.isVideoPlaying();
   }

   @Override
   public boolean supportsClosedCaptions() {
      // From this method down through removeVolumeStatusListener, calls forward without any log
      // line.
      return mExtendedDeviceClient.supportsClosedCaptions();
   }

   @Override
   public void setActiveTracks(VideoInfo videoInfo, List<VideoTrackInfo> videoTracks) {
      mExtendedDeviceClient.setActiveTracks(videoInfo, videoTracks);
   }

   @Override
   public VideoTrackStatus getTrackStatus() {
      return mExtendedDeviceClient.getTrackStatus();
   }

   @Override
   public boolean supportsVolumeControl() {
      return mExtendedDeviceClient.supportsVolumeControl();
   }

   @Override
   public float getVolume() {
      return mExtendedDeviceClient.getVolume();
   }

   @Override
   public boolean isMute() {
      return mExtendedDeviceClient.isMute();
   }

   @Override
   public void setVolume(float level) {
      mExtendedDeviceClient.setVolume(level);
   }

   @Override
   public void setMute(boolean shouldMute) {
      mExtendedDeviceClient.setMute(shouldMute);
   }

   @Override
   public void addVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
      // Listeners are registered on the wrapped controller. Its volume callbacks therefore reach
      // them directly without passing through this wrapper.
      mExtendedDeviceClient.addVolumeStatusListener(volumeStatusListener);
   }

   @Override
   public void removeVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
      mExtendedDeviceClient.removeVolumeStatusListener(volumeStatusListener);
   }

   @Override
   public void launchApplet(String appId, ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: launchApplet", this.getClass().getSimpleName()));
      mExtendedDeviceClient.launchApplet(appId, callback);
   }

   @Override
   public BaseSyncClient getSyncVideoClient() {
      Logger.v(LOG_TAG, String.format("%s: getSyncVideoClient", this.getClass().getSimpleName()));
      // The returned sync client belongs to the wrapped controller, so calls made on it do not
      // pass through any override in this wrapper.
      return mExtendedDeviceClient.getSyncVideoClient();
   }

   @Override
   public boolean launchApp(HashMap<String, String> statsParams, boolean checkInstall, IAppConnectionController.IAppConnectionCallback callback) {
      Logger.v(LOG_TAG, String.format("%s: launchApp", this.getClass().getSimpleName()));
      // The boolean result comes straight from the wrapped controller's launchApp.
      return mExtendedDeviceClient.launchApp(statsParams, checkInstall, callback);
   }

   @Override
   public void connectToSync(SyncChannelConfig syncChannelConfig, boolean isConnectingAlready, IChannelProvider.IChannelStatusCallback callback) {
      Logger.v(LOG_TAG, String.format("%s: connectToSync", this.getClass().getSimpleName()));
      // The isConnectingAlready flag and the status callback are passed through untouched, so the
      // wrapped controller decides how to treat a connection already in progress.
      mExtendedDeviceClient.connectToSync(syncChannelConfig, isConnectingAlready, callback);
   }

   @Override
   public void unLaunchApp(String reason) {
      Logger.v(LOG_TAG, String.format("%s: unLaunchApp", this.getClass().getSimpleName()));
      mExtendedDeviceClient.unLaunchApp(reason);
   }

   @Override
   public void disconnectFromSync() {
      Logger.v(LOG_TAG, String.format("%s: disconnectFromSync", this.getClass().getSimpleName()));
      mExtendedDeviceClient.disconnectFromSync();
   }

   @Override
   public void sendKey(KeyCode keyCode, ICommandCallback<Boolean> callback) {
      Logger.v(LOG_TAG, String.format("%s: sendKey with key = %s", this.getClass().getSimpleName(), keyCode));
      // The key code goes into the message through %s, so the log shows its toString() form.
      mExtendedDeviceClient.sendKey(keyCode, callback);
   }

   @Override
   public void sendEventWithName(@NonNull String eventName, @NonNull JSONObject data) {
      // The @NonNull annotations are hints only. Nothing here checks the arguments before they are
      // forwarded.
      mExtendedDeviceClient.sendEventWithName(eventName, data);
   }


   public DeviceInstance getDeviceInstance()
   {
      return mExtendedDeviceClient.mDeviceInstance;
   }

   @Override
   public SyncChannelConfig getSyncChannelConfig()
   {
      Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig", this.getClass().getSimpleName()));
      // With no app ID, the choice of which sync channel config to return is left to the wrapped
      // controller.
      return mExtendedDeviceClient.getSyncChannelConfig();
   }

   @Override
   public SyncChannelConfig getSyncChannelConfig(String appID) {
      Logger.v(LOG_TAG, String.format("%s: getSyncChannelConfig with appId", this.getClass().getSimpleName()));
      // The appID is not logged, only the fact that the app-specific variant was used.
      return mExtendedDeviceClient.getSyncChannelConfig(appID);
   }

   @Override
   public String getChannelAlias() {
      Logger.v(LOG_TAG, String.format("%s: getChannelAlias", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.getChannelAlias();
   }

   @Override
   public String getAppID() {
      Logger.v(LOG_TAG, String.format("%s: getAppID", this.getClass().getSimpleName()));
      return mExtendedDeviceClient.getAppID();
   }

   @Override
   public boolean isGoogleCastController() {
      // Forwarding this check means code that tests for a cast controller sees the wrapped
      // controller's answer instead of one fixed for the wrapper.
      return mExtendedDeviceClient.isGoogleCastController();
   }

   @Override
   public String toString() {
      // String conversion delegates too, so a log line or string concatenation shows the wrapped
      // controller's description rather than the wrapper's.
      return mExtendedDeviceClient.toString();
   }
}
