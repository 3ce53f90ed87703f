/*
 * Holds the flow until the remote config is available, waiting at most CONFIG_FETCH_WAIT_TIME
 * seconds counted from when the fetch began. On start it reads the config mode. An already fetched
 * config finishes at once. A fetch that has not started or has failed falls back to the local
 * phone device. An in-progress fetch with time left creates a ConfigFetchWaiter and resumes in
 * didFinish. Every other case falls back to the phone as well. The stop, finish and failure hooks
 * each stop the waiter, so its timer and config callback do not outlive this state.
 */
package tv.belsario.ui.workflows.common.entryPoint.configWaiter;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ConfigMode;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.workflows.common.postDeviceSelection.PostDeviceSelectionManager;
import tv.belsario.ui.workflows.states.types.ParentStateManager;
import tv.belsario.ui.workflows.states.types.TreeStateManager;
import tv.belsario.utils.Logger;

/**
 * A Proxy between parent state and {@link tv.belsario.ui.workflows.common.entryPoint.configWaiter.ConfigFetchWaiter}.
 */
public class ConfigFetchManager extends ParentStateManager implements IConfigFetchWaitListener {
    /**
     * Seconds, measured from the start of the config fetch rather than from when this state
     * started.
     */
    public static final Integer CONFIG_FETCH_WAIT_TIME = 2;

    public ConfigFetchWaiter configFetchWaiter;

    public ConfigFetchManager(TreeStateManager parent) {
        super(parent);
    }

    @Override
    public boolean start(TreeStateManager prevState) {
        if (!super.start(prevState)) {
            return false;
        }

        ConfigMode currentConfigMode = ConfigManager.getInstance().getConfigMode();
        if (currentConfigMode != null && currentConfigMode.equals(ConfigMode.CONFIG_SERVICE_MODE)) {
            // Initial config fetch already completed
            Logger.v(LOG_TAG, "Invoking onFinish as config is already fetched");
            onFinish();
            return true;
        } else if (currentConfigMode != null &&
            (currentConfigMode.equals(ConfigMode.CONFIG_FETCH_NOT_STARTED_MODE) || currentConfigMode.equals(ConfigMode.NO_CONFIG_MODE))) {
            Logger.v(LOG_TAG, "Invoking PlayOnPhone as config fetch not started or config fetch failed");
            setPhoneAsSelectedDeviceOnNoConfig();
            return true;
        } else if (currentConfigMode != null && currentConfigMode.equals(ConfigMode.CONFIG_FETCH_IN_PROGRESS_MODE)) {
            Long configFetchTime = ConfigManager.getInstance().timeSinceConfigFetchStartedInSeconds();
            // Example: a fetch that began 1 second ago leaves 1 second to wait. One that began 3
            // seconds ago gives -1, skips the waiter and falls through to the phone fallback
            // below.
            long remainingWaitTime = CONFIG_FETCH_WAIT_TIME - configFetchTime;
            if (remainingWaitTime > 0) {
                Logger.v(LOG_TAG, "Wait for config fetch to be completed remainingTime = " + remainingWaitTime);
                configFetchWaiter = new ConfigFetchWaiter(this);
                configFetchWaiter.startWaitingWithTimeInSeconds(remainingWaitTime);
                return true;
            }
        }

        // Reached for a null mode, an unlisted mode, or an in-progress fetch with no wait time
        // left.
        Logger.v(LOG_TAG, "Invoking onFinish if config waiter time ended");
        setPhoneAsSelectedDeviceOnNoConfig();
        return true;
    }

    @Override
    public boolean beforeStop() {
        // The waiter is null when start never created one, for example when the config was already
        // fetched.
        if (configFetchWaiter != null) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeStop();
    }

    @Override
    public boolean beforeOnFinish() {
        if (configFetchWaiter != null) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeOnFinish();
    }

    @Override
    public boolean beforeOnFailure() {
        if (configFetchWaiter != null) {
            configFetchWaiter.stopWaiting();
        }
        return super.beforeOnFailure();
    }

    /**
     * Called by the waiter. True means the config fetch succeeded. False means it failed or the
     * timer ran out, and the flow falls back to the phone.
     */
    @Override
    public void didFinish(boolean success) {
        Logger.v(LOG_TAG, "Invoking onFinish as config waiter completed isSuccess = " + success);
        if (success) {
            onFinish();
        } else {
            setPhoneAsSelectedDeviceOnNoConfig();
        }
    }

    /**
     * Selects the local device before moving on, so post device selection continues with the phone
     * as the selected device.
     */
    public final void setPhoneAsSelectedDeviceOnNoConfig() {
        CurrentDeviceModelFactory.getInstance().select(DeviceInstance.getLocalDevice());
        onFinish(new PostDeviceSelectionManager(this));
    }
}
