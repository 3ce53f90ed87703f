/*
 * Records how the cast flow was entered and drives the deep-link connection path. Each public show
 * or deep-link method stores an EntryType, plus any options or request, into one LaunchInfo that
 * lives as long as this controller and is read back through getLaunchEvents. The connect path runs
 * on the UI thread: it resets the connection manager, points device search at a specific device,
 * starts the flow and pushes the deep link card. restartApp relaunches the app's own launch intent
 * over a cleared task.
 */
package tv.belsario.repackaged;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioRequest;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

public class CastEntryPoint extends EntryController {

  public enum EntryType {
    SMART_HELP,
    SELECT_DEVICE,
    CAST_ICON,
    CAST_BAR,
    SMART_PLAY,
    DEEP_LINK,
    POST_AUTH,
    UNKNOWN
  }

  /**
   * Every entry method writes to this one object and each call overwrites the last, so the most
   * recent entry type wins; getLaunchEvents returns this same instance.
   */
  private final LaunchInfo launchEvents = new LaunchInfo();

  public CastEntryPoint(Controller deviceUAO) {
    super(deviceUAO);
  }

  public void showSmartHelp(@NonNull SmartHelpOptions smartHelpOptions, Activity activity) {
    launchEvents.setEntryType(EntryType.SMART_HELP);
    launchEvents.setSmartHelpOptions(smartHelpOptions);
  }

  public void showCastIcon(Activity activity) {
    launchEvents.setEntryType(EntryType.CAST_ICON);
  }

  public void showCastBar(Activity activity) {
    launchEvents.setEntryType(EntryType.CAST_BAR);
  }

  public void onCastIconHidden(Activity activity) {

  }

  public void showSmartPlay(Activity activity, BelsarioRequest request, SmartPlayOptions smartPlayOptions) {
    launchEvents.setEntryType(EntryType.SMART_PLAY);
    launchEvents.setSmartPlayOptions(smartPlayOptions);
    launchEvents.setRequest(request);
  }

  public void startDeepLink(String deepLinkUrl, Activity activity) {
    // Delegates with null for the ID and session arguments, so only the URL is passed on.
    handleDeepLink(deepLinkUrl, null, null, null, activity);
  }

  public void handleDeepLink(String deepLinkUrl, String aaid, String deviceId, String vzbSessionParams, Activity activity) {
    launchEvents.setEntryType(EntryType.DEEP_LINK);
  }

  public void onSelectedDevice(ScreenDevice device) {

  }

  private void connectToReceiver(String deviceId, String deepLinkUrl, String initiatorPackageName) {
    Logger.d(logTag, "Starting connecting to receiver: " + deviceId + " " + deepLinkUrl + " " + initiatorPackageName);
    AsyncManager.runOnUI(()-> {
      // We wont know who the receiver is at this point
      MetricsTracker.setLaunchContext(null, EntryType.DEEP_LINK);
      // The reset comes before the device search is reconfigured, so the settings below apply to a
      // freshly reset connection manager.
      ConnectionManagerProvider.getInstance().reset();

      // Always connect to selected device
      ComponentRegistry.getFlowComponents().getFlow((Controller) this)
              .getDeviceSearch().setSearchPolicy(DeviceSearchPolicy.Type.SpecificDeviceAttributes, true);

      // Supplies the device ID, URL and initiator package that the SpecificDeviceAttributes policy
      // set just above will match against.
      ComponentRegistry.getFlowComponents().getFlow((Controller) this)
              .getDeviceSearch().setDeviceAttributes(deviceId, deepLinkUrl, initiatorPackageName);

      // The flow is started first and the DeepLinkCard is pushed after it, both within the same
      // UI-thread task.
      start();
      pushCard(DeepLinkCard.class);
    });
  }

  protected void connect(String deviceId, String deepLinkUrl, String initiatorPackageName) {
    connectToReceiver(deviceId, deepLinkUrl, initiatorPackageName);
  }

  protected void restartApp() {
    Activity currentActivity = ComponentRegistry.getUiComponents().getCurrentActivity();
    // With no current activity there is nothing to start the intent from, so the restart is
    // skipped.
    if (currentActivity != null) {
      Intent i = BelsarioContext.getInstance().getApplicationContext().getPackageManager().
        getLaunchIntentForPackage(
          BelsarioContext.getInstance().getApplicationContext().getPackageName());
      // Clear the existing task so the app starts fresh
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      currentActivity.startActivity(i);
    }
  }

  @NonNull
  public LaunchInfo getLaunchEvents() {
    return launchEvents;
  }

  @Override
  public boolean onFailure() {
    // Returns the base class's result unchanged; the newline only separates log output.
    boolean success = super.onFailure();
    Logger.d(LogTags.BASE_LOG_TAG, "\n");
    return success;
  }
}
