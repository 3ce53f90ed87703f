package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Forgets the devices and services that an earlier SDK version saved, so that discovery stores
 * them again in this version's form.
 */
public class DefaultUpdateSanitizer extends AbstractUpdateSanitizer {

    public static final String TAG = "DefaultUpdateSanitizer";

    @Override
    public void sanitizeUpdate() {
        log(TAG, "Clearing the saved devices and services");
        BelsarioStorage.clearDevicesAndServices();
    }
}
