package tv.belsario.repackaged;

/**
 * A protocol whose session with the device lasts only while it is used, and for how long.
 */
public interface TransientSessionController {

    boolean isTransient();

    int getTransientSessionTimeoutMs();
}
