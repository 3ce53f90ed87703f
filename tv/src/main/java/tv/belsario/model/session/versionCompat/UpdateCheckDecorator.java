/*
 * Wraps another sanitizer so it runs only when BelsarioStorage reports that no update check has
 * been performed for the current build version. Afterwards it records that version.
 */
package tv.belsario.model.session.versionCompat;

import tv.belsario.BuildConfig;
import tv.belsario.model.session.BelsarioStorage;

public class UpdateCheckDecorator extends AbstractUpdateSanitizer {

    public IUpdateSanitizer mUpdate;
    public static final String TAG = "UpdateCheckDecorator";

    public UpdateCheckDecorator(IUpdateSanitizer update) {
        mUpdate = update;
    }

    @Override
    public void sanitizeUpdate() {
        String sdkVersion = BuildConfig.VERSION_NAME;

        if (!BelsarioStorage.alreadyPerformedUpdateCheck(sdkVersion)) {
            log(TAG, String.format("Sanitizing update for new version: %s", sdkVersion));
            mUpdate.sanitizeUpdate();
            // The version is recorded only after the wrapped sanitizer returns. If that sanitizer
            // throws, nothing is recorded and the sanitizer runs again on the next check.
            BelsarioStorage.performUpdate(sdkVersion);
        }
    }
}
