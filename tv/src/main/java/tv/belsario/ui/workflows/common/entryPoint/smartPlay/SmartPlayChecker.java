package tv.belsario.ui.workflows.common.entryPoint.smartPlay;

import java.util.Locale;

import tv.belsario.api.SmartPlayCardVisibility;
import tv.belsario.api.SmartPlayOptions;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.BelsarioStorage;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.utils.Logger;

/**
 * Task that checks whether title automatically goes to the local device or to a wifi-device.
 * <p/>
 * Success criterion: - nPlays % smartPlayFrequency == 0
 * <p/>
 * Success output: - no target device (null), device selection is left to the caller
 * <p/>
 * Failure basis: - nPlays % smartPlayFrequency > 0
 * <p/>
 * Failure output: - local device
 */
public class SmartPlayChecker {

    public static final String LOG_TAG = "SmartPlayChecker";
    /**
     * Static, so the session count is shared by every checker; SmartPlayManager makes a new
     * checker each time and still sees the running count.
     */
    public static int smartPlayCount = 0;

    public SmartPlayOptions smartPlayOptions;

    /**
     * Runs the checks without advancing the play count. If the result is the phone and allowed
     * devices exist, it advances the count anyway, whichever check chose the phone.
     */
    public DeviceInstance precheckTargetDevice() {

        Logger.i(LOG_TAG,"Smart Play preCheckTargetDevice is called");

        // Pre-check target device without changing the play count
        DeviceInstance preCheckDevice = checkTargetDevice(false);

        // Compared by reference, so this matches only the instance that getLocalDevice returns.
        if (preCheckDevice == DeviceInstance.getLocalDevice()) {
            if (DeviceCache.getInstance().getAllowedDeviceCount() > 0) {
                // Increment the play count, but ignore the result
                checkIfSmartPlayFrequencyForcesPlayOnPhone(true);
            }
            return DeviceInstance.getLocalDevice();
        }

        return preCheckDevice;
    }

    public DeviceInstance checkTargetDevice() {
        return checkTargetDevice(true);
    }

    /**
     * The checks run in order and the first match wins. The result is the phone, the connected
     * screen, or null to let the caller show device selection. The play count is touched only by
     * the ForceShow reset and the frequency checks at the end.
     */
    public final DeviceInstance checkTargetDevice(boolean shouldIncrementPlayCount) {

        Logger.i(LOG_TAG,"Smart Play CheckTargetDevice Started, shouldIncrementPlayCount = " + shouldIncrementPlayCount);


        // Always check first to see if we're on a local network
        if (!Environment.isConnectedToLocalNetwork()) {
            Logger.i(LOG_TAG, "Check -> Not Connected to the local network");
            return DeviceInstance.getLocalDevice();
        } else {
            Logger.i(LOG_TAG, "Check -> Connected to the local network");
        }

        // Check #1. If already connected to a device, we return that device (regardless of smart play settings)
        DeviceInstance connectedDevice = CurrentDeviceModelFactory.getInstance().getConnectedScreenDevice();
        // A connected screen takes precedence over every smart play option, including ForceHide.
        if (connectedDevice != null) {
            return connectedDevice;
        } else {
            Logger.i(LOG_TAG, "Check -> Device state is not SCREEN_CONNECTED");
        }

        // Check #2. If visibility is forcibly hidden, we return local device
        if (smartPlayOptions != null && smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceHide) {
            Logger.i(LOG_TAG, "Check -> SmartPlayVisibility is Force Hide");
            return DeviceInstance.getLocalDevice();
        }

        // Check #3. If visibility is forcibly shown, we return null (no changes to current device selection).
        if (smartPlayOptions != null && smartPlayOptions.smartPlayCardVisibility == SmartPlayCardVisibility.SmartPlayCardVisibilityForceShow) {
            Logger.i(LOG_TAG, "Check -> SmartPlayVisibility is Force Show, isFromSmartNotificaiton = "+smartPlayOptions.isFromSmartNotification);
            // reset smart play count
            resetSmartPlayCount();
            return null;
        }

        // Check #4. Without allowed devices, play on the local device
        if (DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            Logger.i(LOG_TAG, "Check -> Allowed device count is zero");
            return DeviceInstance.getLocalDevice();
        }

        // Check #5. Check if SMART_PLAY_FREQUENCY is zero (disabling smart play)
        if (UiConfigManager.getInstance().getFlowSmartPlayFrequency() <= 0) {
            Logger.i(LOG_TAG, "Check -> Smart Play Frequency is set to zero");
            return DeviceInstance.getLocalDevice();
        }

        // Check for REPEAT until device is selected
        if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
            Logger.i(LOG_TAG, "Check -> Smart Play Repeat until user selected is set");

            // Check if we chose phone on the last user device selection
            CurrentDeviceModel.DeviceState deviceState = CurrentDeviceModelFactory.getInstance().getSelectedDeviceState();
            // Short-circuit: the count only advances when the last selection was the phone.
            if ((deviceState == CurrentDeviceModel.DeviceState.PHONE_CONNECTED)
                    && (checkIfSmartPlayFrequencyForcesPlayOnPhone(shouldIncrementPlayCount))) {
                // We will continue with Play on Phone
                return DeviceInstance.getLocalDevice();
            }
            // We are either not playing on phone, or
            // had been playing on phone, but
            // smart play frequency forces us to show the device cards
            return null;
        } else {
            Logger.i(LOG_TAG, "Check -> Smart Play Repeat until user selected is not set");
            // We still need to check if smart play forces us to pick local or not
            if (checkIfSmartPlayFrequencyForcesPlayOnPhone(shouldIncrementPlayCount)) {
                return DeviceInstance.getLocalDevice();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns true to force play on phone and false to show device cards. Example with frequency 3
     * and no repeat: counts 0, 1, 2, 3 give nPlays 0, 1, 2, 0, so cards, phone, phone, cards. With
     * repeat, nPlays is computed from count+1, so counts 0, 1, 2 give phone, phone, cards.
     */
    public boolean checkIfSmartPlayFrequencyForcesPlayOnPhone(boolean shouldIncrementPlayCount) {

        int smartPlayFrequency = UiConfigManager.getInstance().getFlowSmartPlayFrequency();
        if (smartPlayFrequency <= 0) {
            Logger.i(LOG_TAG, "Smart Play Frequency is less or equal to zero");
            // A frequency of zero or less always means phone, and the count is left as it is.
            return true;
        }

        int nPlays = 0;
        if (UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions()) {

            Logger.i(LOG_TAG, "Persistence across sessions is set");

            nPlays = BelsarioStorage.getSmartPlayCount() % smartPlayFrequency;
            // Wrapped like the in-session count: a reset stores 1, and the frequency can change.
            int nextCount = (nPlays + 1) % smartPlayFrequency;

            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                // Repeat mode looks one play ahead. Without it, the current stored value is used.
                nPlays = nextCount;
            }

            // When not incrementing, the result is the same but storage is left unchanged.
            if (shouldIncrementPlayCount) {
                BelsarioStorage.setSmartPlayCount(nextCount);
            }

        } else {

            Logger.i(LOG_TAG, "Persistence across sessions is not set");

            Logger.i(LOG_TAG,"SmartPlay Count before "+smartPlayCount);

            // Persist it for the current session only and get nPlays
            if (UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
                nPlays = (smartPlayCount + 1) % smartPlayFrequency;
            } else {
                nPlays = smartPlayCount % smartPlayFrequency;
            }

            if (shouldIncrementPlayCount) {
                smartPlayCount++;
            }

            Logger.i(LOG_TAG,"SmartPlay Count after "+smartPlayCount);
        }

        // Log it
        Logger.v(LOG_TAG, String.format(Locale.US, "nPlays = %d | smartPlayFrequency = %d", nPlays, smartPlayFrequency));

        // Zero marks a frequency boundary, where device cards are shown.
        return (nPlays != 0);
    }

    /**
     * Repeat mode starts from 0 and the other mode from 1. Both place the next check at the same
     * point in the cycle: with frequency 3, two phone plays follow before cards show again.
     */
    public void resetSmartPlayCount() {
        int counterCurrentValue = 0;

        if (! UiConfigManager.getInstance().getFlowSmartPlayRepeatUntilUserSelectsDevice()) {
            counterCurrentValue = 1;
        }

        // Resets whichever counter checkIfSmartPlayFrequencyForcesPlayOnPhone reads under the
        // current persistence setting.
        if (! UiConfigManager.getInstance().getFlowSmartPlayPersistAcrossSessions()) {
            smartPlayCount = counterCurrentValue;
        } else {
            BelsarioStorage.setSmartPlayCount(counterCurrentValue);
        }
    }

    public SmartPlayOptions getSmartPlayOptions() {
        return smartPlayOptions;
    }

    public void setSmartPlayOptions(SmartPlayOptions smartPlayOptions) {
        this.smartPlayOptions = smartPlayOptions;
    }

}
