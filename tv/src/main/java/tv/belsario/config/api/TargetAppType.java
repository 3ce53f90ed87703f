package tv.belsario.config.api;

/**
 * What a screen device config's target app is: the host's own TV app, or a receiver app that runs
 * the host's applet (VGA being the receiver with its own app id).
 */
public enum TargetAppType {
    APP,
    RECEIVER_WITH_APPLETS,
    VGA
}
