/*
 * Base sanitizer whose sanitizeUpdate does nothing, plus a logger that cuts tags to 30 characters
 * and right-aligns them in a 30-wide column.
 */
package tv.belsario.model.session.versionCompat;

import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public abstract class AbstractUpdateSanitizer implements IUpdateSanitizer {

    @Override
    public void sanitizeUpdate() {
        // do nothing
    }

    public void log(String tag, String msg) {
        Logger.i("IUpdateSanitizer",  String.format("%30s: %s", StringUtils.subString(tag, 30), msg));
    }
}
