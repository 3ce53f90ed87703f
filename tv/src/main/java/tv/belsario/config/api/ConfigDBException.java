package tv.belsario.config.api;

/**
 * Thrown by the ConfigManager getters that need the app's config document while there is none:
 * before the first fetch has succeeded, during it, or after a failed one.
 */
public class ConfigDBException extends Exception {

    public ConfigDBException(String message) {
        super(message);
    }
}
