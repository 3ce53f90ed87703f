package tv.belsario.config.api;

/**
 * One setting read from the config: its value, or none when the config does not hold it.
 */
public class ConfigValue<T> {

    private final T mValue;

    public ConfigValue(T value) {
        mValue = value;
    }

    /** The configured value, null when there is none. */
    public T getValue() {
        return mValue;
    }

    public T getValueOrDefault(T defaultValue) {
        return mValue != null ? mValue : defaultValue;
    }
}
