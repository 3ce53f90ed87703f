/*
 * Decides, through the command's callback, whether the cast introduction card of the smart help
 * flow may be shown. The rules run in a fixed order, and the first that fails reports onFailure
 * with a GENERIC_ERROR and stops: the subflow bit in the last entry point's smart help options,
 * then the config enable flag and day gap, then local network and allowed devices, then no
 * selected device. Only when every rule passes does the callback receive true.
 */
package tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.environment.Environment;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.stack.Card;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class CastIntroductionChecker extends FlowCheckerCommand<Boolean> {

    /**
     * Check rules for cast introduction card of smart help flow to be shown
     */
    public void shouldProceedWithFlow(@NonNull ICommandCallback<Boolean> callback) {
        // With no callback there is nowhere to report, so the check ends silently.
        if (callback == null) {
            return;
        }

        // Check that this subflow is enabled in the smart help options
        EntryPointManager entryPointManager = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager();
        // Stays false when no entry point manager exists, so a missing manager counts as a
        // disabled subflow.
        boolean isEnabled = false;
        if (entryPointManager != null) {
            SmartHelpOptions smartHelpOptions = entryPointManager.getWorkflowState().getSmartHelpOptions();
            // Tests one bit: enabledSubflows 12 (8|4) passes, while 8 alone fails.
            isEnabled = smartHelpOptions != null && (smartHelpOptions.enabledSubflows & 4) != 0;
        }
        if (!isEnabled) {
            Logger.v(LOG_TAG, "Subflow enable rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Subflow enable rule failed"));
            return;
        }

        // Card gap check
        long daysSinceCardShown = BelsarioUi.getStackManager().getCardStatManager().daysSinceCardShown(Card.ANY);
        int minimumCardGapDays = UiConfigManager.getInstance().getFlowCastIntroductionMinimumGapInDays();
        // The gap counts from any card, so with a 3-day gap a card of any kind shown 2 days ago
        // blocks this one; a disabled config flag fails whatever the gap.
        if (!UiConfigManager.getInstance().getFlowCastIntroductionEnable() || (daysSinceCardShown < minimumCardGapDays)) {
            Logger.v(LOG_TAG, "Minimum gap rule failed. Gap=" + minimumCardGapDays + "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing cast introduction"));
            return;
        }

        // Device availability check
        if (!Environment.getNetworkInfo().isConnectedToLocalNetwork() || DeviceCache.getInstance().getAllowedDeviceCount() == 0) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        // A device already connecting or connected makes the introduction pointless, so it fails
        // here.
        if (CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        callback.onSuccess(true);
    }

    /**
     * Check whether there's a non-Chromecast device present in the allowed device list
     */
    @VisibleForTesting
    public boolean checkNonChromecastDeviceAvailable() {
        // Returns true at the first non-Chromecast device; an empty allowed list gives false.
        for (DeviceInstance deviceInstance : DeviceCache.getInstance().getAllowedDeviceList()) {
            if (deviceInstance.mBelsarioDeviceType != DeviceType.CHROMECAST) {
                return true;
            }
        }
        return false;
    }
}
