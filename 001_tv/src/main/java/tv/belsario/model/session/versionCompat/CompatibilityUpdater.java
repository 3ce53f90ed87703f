package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {
    public static void performUpdateCheck() {
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer("6.7.7-ug-rc13");
        updateSanitizer.sanitizeUpdate();
    }

    public static class Factory {

        public static IUpdateSanitizer getUpdateSanitizer(String newSdkVersion) {
            // Every version string, including unknown ones, gets the default sanitizer wrapped in
            // the once-per-version check.
            switch (newSdkVersion) {
                default:
                    return new UpdateCheckDecorator(
                            new DefaultUpdateSanitizer());
            }
        }
    }

}
