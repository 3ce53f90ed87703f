package tv.belsario.repackaged;

import org.slf4j.Logger;

/**
 * Loggers are looked up by name; callers pass the logger's name string.
 */
public interface ILoggerFactory {

    /**
     * Return an appropriate {@link Logger} instance by name.
     */
    public Logger getLogger(String name);
}
