package tv.belsario.repackaged;

/**
 * Listener for notifying higher-level classes of configuration changes.
 */
public interface ConfigurationListener {

    /** The given config is the same as the previous config. */
    void onConfigurationUnmodified(ConfigurationSnapshot config);

    /** The given config is new and differs from the previous config. */
    void onConfigurationModified(ConfigurationSnapshot config);

    /** An exception occurred and the configuration is unavailable. */
    void onFailure(Exception e);

    /** Retrieval of the latest configuration was throttled. */
    void onThrottle(long throttleExpirationMillis);
}
