package tv.belsario.api;

/**
 * Options of a smart play request.
 */
public class SmartPlayOptions {

    /** The request comes from a notification the host showed rather than from its player. */
    public boolean isFromSmartNotification = false;

    public SmartPlayCardVisibility smartPlayCardVisibility = SmartPlayCardVisibility.SmartPlayCardVisibilityShowHideBasedOnConfiguration;
}
