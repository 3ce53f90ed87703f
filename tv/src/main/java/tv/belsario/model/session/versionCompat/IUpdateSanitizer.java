package tv.belsario.model.session.versionCompat;

/**
 * Brings what an earlier SDK version stored up to date with this one.
 */
public interface IUpdateSanitizer {

    void sanitizeUpdate();
}
