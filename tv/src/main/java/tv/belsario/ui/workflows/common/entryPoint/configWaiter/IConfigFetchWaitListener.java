package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

/**
 * Told by a ConfigFetchWaiter how the wait for the config fetch ended.
 */
public interface IConfigFetchWaitListener {

    /** success is false when the fetch failed or the wait timed out. */
    void didFinish(boolean success);
}
