package tv.belsario.config.api;

/**
 * Whether the config document lets the SDK work for the app (its "sdkMode" setting, ACTIVE when
 * absent). PASSIVE until a document has been fetched.
 */
public enum SDKMode {
    ACTIVE,
    PASSIVE
}
