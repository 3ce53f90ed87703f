package tv.belsario.repackaged;

/**
 * Resets the persistent store once whenever the SDK version changes.
 */
public class UpdateCheckDecorator extends BaseDecorator {

  public static final String LOG_TAG = "UpdateCheckDecorator";

  private PersistentStore delegate;

  public UpdateCheckDecorator(PersistentStore delegate) {
    this.delegate = delegate;
  }

  @Override
  public void sanitizeUpdate() {

    // If the last run was from a different SDK version, reset the persistent store

    String belsarioSDKVersion = "6.9.2-rc7-deeplink_auto_connect";
    // The store is reset only when the saved version differs. The version is saved after the
    // reset, so later starts with the same version skip it.
    if (!SharedPrefsStore.isSavedSdkVersion(belsarioSDKVersion))  {
      log(LOG_TAG, String.format("Sanitizing update for new version: %s", belsarioSDKVersion));
      this.delegate.reset();
      SharedPrefsStore.saveSdkVersion(belsarioSDKVersion);
    }

  }
}
