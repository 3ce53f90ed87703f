/*
 * Decides whether the cast introduction card may be shown and reports the answer through the
 * callback. checkEligibility runs its checks in order: the subflow flag in the active session's
 * config, the minimum-gap rule, local network and device availability, and whether the session is
 * busy. The first check that fails calls onFailure with a reason and stops. Only a request that
 * passes every check gets onSuccess(true). A null callback returns at once, with no checks run.
 */
package tv.belsario.repackaged;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Iterator;

import tv.belsario.api.SmartHelpOptions;
import tv.belsario.environment.Environment;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ShowCastIntroRule extends CommandTask<Boolean> {
    @Override
    public void checkEligibility(@NonNull ICommandCallback<Boolean> callback) {
        if(callback == null) {
            return;
        }

        ActiveSession activeSession = CardManager.getInstance().getActiveSession();
        // Stays false when there is no active session or no SmartHelpOptions, which fails the
        // first check.
        boolean isEnabled = false;
        if (activeSession != null) {
            SmartHelpOptions smartHelpOptions = activeSession.getConfig().getSmartHelpOptions();
            // bit 4 of enabledSubflows switches this subflow on
            isEnabled = smartHelpOptions != null && (smartHelpOptions.enabledSubflows & 4) != 0;
        }
        if (!isEnabled) {
            Logger.v(LOG_TAG, "Subflow enable rule failed");
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Subflow enable rule failed"));
            return;
        }

        long daysSinceCardShown = CardManager.getCardFactory().getTracker().getDaysSince(CardTimeScope.ANY);
        int minimumGap = LayoutConfigFacade.getInstance().getMinimumGap();

        // Passes only when the gap rule is enabled and at least minimumGap days have passed. With
        // a gap of 7, a card shown 3 days ago fails, and one shown 7 days ago passes.
        if (!LayoutConfigFacade.getInstance().isGapRuleEnabled() ||
                daysSinceCardShown < minimumGap) {
            Logger.v(LOG_TAG, "Minimum gap rule failed. " + "Gap=" + minimumGap + "daysSinceCardShown=" + daysSinceCardShown);
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Config check failed for showing cast introduction"));
            return;
        }

        // Requires the local network and at least one known device in the registry.
        if (!Environment.getNetworkInfo().isConnectedToLocalNetwork() ||
                DeviceRegistry.getInstance().getDeviceCount() == 0) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "No devices available"));
            return;
        }

        if (SessionStateManager.getInstance().isBusy()) {
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Some device seems to have been selected"));
            return;
        }

        callback.onSuccess(true);
    }

    @VisibleForTesting
    public boolean hasNonChromecastDevice() {
        // Walks the registry and returns true at the first device whose type is not CHROMECAST; an
        // empty registry returns false.
        Iterator iterator = DeviceRegistry.getInstance().getDevices().iterator();

        while (iterator.hasNext()) {
            Device device = (Device) iterator.next();
            if (device.type != DeviceType.CHROMECAST) {
                return true;
            }

        }

        return false;
    }
}
