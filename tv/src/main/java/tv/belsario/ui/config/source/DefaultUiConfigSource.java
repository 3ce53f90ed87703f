package tv.belsario.ui.config.source;

/**
 * The innermost source of UiConfigManager's chain: it wraps nothing, so every value is
 * AbstractUiConfigSource's built-in default.
 */
public final class DefaultUiConfigSource extends AbstractUiConfigSource {

    public DefaultUiConfigSource() {
        super(null);
    }
}
