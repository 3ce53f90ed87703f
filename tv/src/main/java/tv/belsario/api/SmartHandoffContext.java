package tv.belsario.api;

/**
 * The host's context for smart handoff: the name of the handoff app config to use (null when
 * the host names none).
 */
public class SmartHandoffContext {

    public String configName;

    public SmartHandoffContext(String configName) {
        this.configName = configName;
    }
}
