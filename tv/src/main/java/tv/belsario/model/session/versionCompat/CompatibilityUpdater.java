/*
 * Runs the version-compatibility step for the build's version name. The factory's switch has only
 * a default branch, so every version gets a DefaultUpdateSanitizer wrapped in an
 * UpdateCheckDecorator.
 */
package tv.belsario.model.session.versionCompat;

import tv.belsario.BuildConfig;

public class CompatibilityUpdater {
    public static void performUpdateCheck() {
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(BuildConfig.VERSION_NAME);
        updateSanitizer.sanitizeUpdate();
    }

    public static class Factory {

        public static IUpdateSanitizer getUpdateSanitizer(String newSdkVersion) {
            switch (newSdkVersion) {
                default:
                    return new UpdateCheckDecorator(
                            new DefaultUpdateSanitizer());
            }
        }
    }

}
