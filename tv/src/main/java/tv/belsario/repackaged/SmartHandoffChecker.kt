package tv.belsario.repackaged

import tv.belsario.api.SmartHandoffCardVisibility
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig
import tv.belsario.environment.Environment
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.stack.Card
import tv.belsario.ui.stack.CardStatManager
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.FlowCheckerCommand
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * SmartHandoffChecker validates eligibility for showing the Smart Handoff card
 * using a rank-based evaluation with the following rules:
 *
 * RULE 0 (Subflow Enabled):
 * The Smart Handoff subflow must be enabled in the smart help options' enabledSubflows.
 * If not enabled, the card is not eligible.
 *
 * RULE 1 (Global Config Check):
 * The global Smart Handoff config must be enabled, and if smartHandoffCardVisibility
 * is not ForceShow, then: hours since the card was shown >= configured minimum gap in hours.
 * If this fails, refuse to show the card (regardless of other rules).
 *
 * RULE 2 (Per-App Timing):
 * Resolve which app to show based on three scenarios:
 *
 * Scenario 1 - configName provided and found:
 *   - Use the specified configName and check that app's timing.
 *   - If app meets timing: proceed. If app not eligible: show nothing.
 *   - No fallback to other apps.
 *
 * Scenario 2 - configName provided but not found:
 *   - Try to fall back to a config named "default".
 *   - If "default" exists and meets timing: proceed with default.
 *   - If "default" exists but isn't eligible: show nothing.
 *   - If "default" doesn't exist: continue to rank-based logic below.
 *
 * Scenario 3 - configName not provided:
 *   - Try to use a config named "default".
 *   - If "default" exists and meets timing: proceed.
 *   - If "default" exists but isn't eligible: show nothing.
 *   - If "default" doesn't exist: continue to rank-based logic below.
 *
 * Rank-Based Logic (fallback for Scenarios 2 and 3):
 * Walk the app list in ascending rank order and return the first enabled app whose timing passes:
 *   days since the app's card was shown >= app's minimum gap in days
 * If no app matches, refuse to show the card.
 *
 * Other Rules:
 * RULE 3: Connected to the local network, and at least one screen device discovered.
 * RULE 4: Device must not be already selected or connecting.
 * RULE 5: At least one of the app's handoff screen devices must be available.
 *
 * If all rules pass, the check succeeds.
 */
class SmartHandoffChecker :
    FlowCheckerCommand<Boolean>() {
    /**
     * Rules run in a fixed order. The first failure reports GENERIC_ERROR with its reason and
     * returns, so later rules never run. Success always reports true.
     */
    override fun shouldProceedWithFlow(callback: ICommandCallback<Boolean>) {
        val cardStatManager = BelsarioUi.getStackManager().cardStatManager
        var reason: String? = null

        // Rule 0: Subflow must be enabled
        if (!isSubflowEnabled()) {
            reason = "Smart Handoff subflow not enabled via API"
            Logger.v(TAG, "Rule 0 failed: Subflow not enabled via API")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", reason))
            return
        }

        // Rule 1: Global config check
        if (!checkGlobalTiming(cardStatManager)) {
            reason = "Global config check failed for Smart Handoff"
            val lastShown =
                cardStatManager.hoursSinceCardShown(Card.SMART_HANDOFF)
            // This is the same value checkGlobalTiming compares against. It is read again here
            // only for the log.
            val minimumGapInHours = SmartHandoffConfigManager.Companion.obtain()
                .minimumGapInHours
            Logger.v(
                TAG, "Rule 1 failed: Global config or timing check failed. " +
                        "isFlowEnabled = ${SmartHandoffConfigManager.Companion.obtain().isEnabled}, " +
                        "minimumGapInHours = $minimumGapInHours, hoursSinceCardShown = $lastShown"
            )
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", reason))
            return
        }

        // Rule 2: Resolve which app to show (per-app timing)
        val eligibleApp = resolveHandoffApp(cardStatManager)
        if (eligibleApp == null) {
            reason = "No eligible app found for Smart Handoff"
            Logger.v(TAG, "Rule 2 failed: No eligible app found")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", reason))
            return
        }
        Logger.v(
            TAG,
            "Rule 2 passed: Found eligible app - ${eligibleApp.appName.value} " +
                "(rank: ${eligibleApp.rank.value})"
        )

        // Store the eligible app's config id
        val configManager = SmartHandoffConfigManager.Companion.obtain()
        // The config id is stored before rules 3 to 5 run, so it stays set even when one of those
        // later rules fails.
        val eligibleAppConfigId = configManager.getAppRank(eligibleApp)
        configManager.configId = eligibleAppConfigId

        // Rule 3: Network and devices available
        if (!isNetworkAvailable()) {
            reason = "No network connection or devices available"
            Logger.v(TAG, "Rule 3 failed: Network or device availability check failed")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", reason))
            return
        }

        // Rule 4: Device not already selected or connecting
        if (!isDeviceSelectionFree()) {
            reason = "Device already selected"
            Logger.v(TAG, "Rule 4 failed: Device already selected or connecting")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", reason))
            return
        }

        // Rule 5: App's handoff screen devices must be available
        if (!hasHandoffDevices(eligibleApp)) {
            reason = "No handoff devices available"
            Logger.v(
                TAG,
                "Rule 5 failed: $reason for app ${eligibleApp.appName}"
            )
            callback.onFailure(
                BelsarioError.newError(
                    "GENERIC_ERROR",
                    reason
                )
            )
            return
        }

        Logger.v(TAG, "All rules passed - proceeding with Smart Handoff flow")
        callback.onSuccess(true)
    }

    companion object {
        private const val TAG = "SmartHandoffChecker"
    }

    private fun isSubflowEnabled(): Boolean {
        // Missing SDK options or smart help options count as the subflow being disabled.
        val sdkOptions = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager() ?: return false
        val options = sdkOptions.getWorkflowState().getSmartHelpOptions() ?: return false
        // Tests a single bit of the enabledSubflows mask; any other set bits do not affect this
        // result.
        return (options.enabledSubflows and 0x10) != 0
    }

    private fun isForceShowEnabled(): Boolean {
        val sdkOptions = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager() ?: return false
        val options = sdkOptions.getWorkflowState().getSmartHelpOptions() ?: return false
        return options.smartHandoffCardVisibility === SmartHandoffCardVisibility.SmartHandoffCardVisibilityForceShow
    }

    /**
     * Returns the configName from the smart help options' smartHandoffContext, or null if not provided.
     */
    private fun getConfigName(): String? {
        val sdkOptions = BelsarioUi.getWorkflowManager().getLastCreatedEntryPointManager() ?: return null
        val options = sdkOptions.getWorkflowState().getSmartHelpOptions() ?: return null
        // Returns null when either smartHandoffContext or its configName is absent.
        return options.smartHandoffContext?.configName
    }

    /**
     * Checks whether an app is enabled and, unless ForceShow is set, whether
     * the days since its card was shown reach its minimum gap in days.
     */
    private fun checkAppTiming(
        config: SmartHandoffAppConfig,
        statManager: CardStatManager
    ): Boolean {
        val configManager = SmartHandoffConfigManager.Companion.obtain()

        // The enabled check comes before ForceShow, so a disabled app is never eligible, even when
        // ForceShow is set.
        if (!configManager.isAppEnabled(config)) {
            Logger.v(
                TAG, "App ${config.appName.value} " +
                        "(rank: ${config.rank.getValue()}) is not enabled"
            )
            return false
        }

        // if smartHandoffCardVisibility enum is set to ForceShow
        // then return true already
        if (isForceShowEnabled()) {
            Logger.v(
                TAG,
                "smartHandoffCardVisibility is ForceShow, skipping per-app timing checks"
            )
            return true
        }

        val minimumGapInDays = configManager.getAppMinimumGapInDays(config)
        val configId = configManager.getAppRank(config)
        // Shown-time stats are keyed by the app's config number as a string, so each app keeps its
        // own last-shown record.
        val daysSinceCardShown = statManager.daysSinceCardShown(
            Card.SMART_HANDOFF,
            configId.toString()
        )
        Logger.v(
            TAG, "Checking app ${config.appName.value} " +
                "(rank: ${config.rank.getValue()}): " +
                "minimumGapInDays = $minimumGapInDays, daysSinceAppCardShown = $daysSinceCardShown"
        )

        // For example, with a gap of 3 days, 2 days since shown fails and 3 days passes.
        return daysSinceCardShown >= minimumGapInDays
    }

    /**
     * Resolves which app to show for Smart Handoff based on three scenarios.
     *
     * Scenario 1: configName provided and found
     *   → Use that config. If eligible, return it. If not eligible, return null.
     *   No fallback to other apps.
     *
     * Scenario 2: configName provided but not found
     *   → Fall back to a config named "default".
     *   - If "default" exists and is eligible (timing + enabled), return it.
     *   - If "default" exists but NOT eligible, return null.
     *   - If "default" does not exist, continue to rank-based logic.
     *
     * Scenario 3: configName not provided
     *   → Use config named "default" if found.
     *   - If "default" exists and is eligible, return it.
     *   - If "default" exists but NOT eligible, return null.
     *   - If "default" does not exist, continue to rank-based logic.
     *
     * Rank-based fallback (used by Scenarios 2 & 3 when "default" is missing):
     *   Walk apps in ascending rank order. First app that meets its timing constraint wins.
     */
    private fun resolveHandoffApp(
        statManager: CardStatManager
    ): SmartHandoffAppConfig? {
        val configManager = SmartHandoffConfigManager.Companion.obtain()
        val configName = getConfigName()

        // --- Scenario 1: configName provided ---
        if (!configName.isNullOrEmpty()) {
            Logger.v(TAG, "Rule 2: configName provided = $configName")
            val namedConfig = configManager.findConfigByName(configName)
            // A found named config decides the result outright. A timing failure returns null
            // without trying "default" or any other app.
            if (namedConfig != null) {
                Logger.v(TAG, "Rule 2: Found app for configName = $configName")
                return if (checkAppTiming(namedConfig, statManager)) {
                    Logger.v(
                        TAG,
                        "Rule 2: App with configName = $configName meets timing criteria"
                    )
                    namedConfig
                } else {
                    Logger.v(
                        TAG,
                        "Rule 2: App with configName = $configName " +
                            "does not meet timing criteria, returning null"
                    )
                    null
                }
            }

            // --- Scenario 2: configName provided but not found → fall back to "default" ---
            Logger.v(
                TAG,
                "Rule 2: App not found for configName = $configName, " +
                    "attempting fallback to default"
            )
            // The lookup uses the exact name "default".
            val defaultConfig = configManager.findConfigByName("default")
            if (defaultConfig != null) {
                Logger.v(TAG, "Rule 2: Found default app as fallback")
                // An existing but ineligible "default" returns null here, which skips the
                // rank-based search.
                return if (checkAppTiming(defaultConfig, statManager)) {
                    Logger.v(TAG, "Rule 2: Default app meets timing criteria")
                    defaultConfig
                } else {
                    Logger.v(
                        TAG,
                        "Rule 2: Default app does not meet timing criteria, returning null"
                    )
                    null
                }
            }

            // No "default" either → fall through to rank-based logic
            Logger.v(
                TAG,
                "Rule 2: Default app not found either, " +
                    "continuing with standard per-app flow"
            )
            Logger.v(TAG, "Rule 2: Falling back to standard per-app timing check")
            // The rank-based search runs only when neither the named config nor "default" exists.
            return findFirstEligibleApp(statManager)
        }

        // --- Scenario 3: configName not provided → try "default" ---
        Logger.v(
            TAG,
            "Rule 2: configName not provided, attempting to use default app"
        )
        val defaultConfig = configManager.findConfigByName("default")
        if (defaultConfig != null) {
            Logger.v(TAG, "Rule 2: Found default app")
            // Same rule as the named case: an ineligible "default" ends the search with null.
            return if (checkAppTiming(defaultConfig, statManager)) {
                Logger.v(TAG, "Rule 2: Default app meets timing criteria")
                defaultConfig
            } else {
                Logger.v(
                    TAG,
                    "Rule 2: Default app does not meet timing criteria, returning null"
                )
                null
            }
        }

        // No "default" → fall through to rank-based logic
        Logger.v(
            TAG,
            "Rule 2: Default app not found, " +
                "continuing with standard per-app flow"
        )
        Logger.v(TAG, "Rule 2: Falling back to standard per-app timing check")
        return findFirstEligibleApp(statManager)
    }

    /**
     * Checks that Smart Handoff is enabled globally and that the hours since the
     * card was shown reach the configured minimum gap.
     *
     * If smartHandoffCardVisibility is set to ForceShow, skip the timing check.
     *
     * Returns true if eligible, false otherwise.
     */
    private fun checkGlobalTiming(
        statManager: CardStatManager
    ): Boolean {
        val smartHandoffConfig = SmartHandoffConfigManager.Companion
        // The global enabled flag is checked before ForceShow, so a globally disabled flow fails
        // even under ForceShow.
        if (!smartHandoffConfig.obtain().isEnabled) {
            return false
        }

        if (isForceShowEnabled()) {
            Logger.v(TAG, "Rule 1: smartHandoffCardVisibility is ForceShow, skipping timing checks")
            return true
        }

        val lastShown: Long =
            statManager.hoursSinceCardShown(Card.SMART_HANDOFF)
        val minimumGapInHours: Int = smartHandoffConfig.obtain().minimumGapInHours
        // For example, a minimum of 24 with 23 hours since shown fails, while 24 hours passes.
        return lastShown >= minimumGapInHours
    }

    /**
     * Finds the first app (sorted by rank in ascending order) that meets
     * its per-app timing requirements.
     *
     * Returns the first eligible app, or null if no app meets the criteria.
     */
    private fun findFirstEligibleApp(
        statManager: CardStatManager
    ): SmartHandoffAppConfig? {
        val allApps = SmartHandoffConfigManager.Companion.obtain().appConfigs
        // An empty app list returns null, which makes rule 2 fail.
        if (allApps.isEmpty()) {
            Logger.w(TAG, "No Smart Handoff apps configured")
            return null
        }

        // Sort apps by rank in ascending order
        val sortedApps = allApps.sortedBy { it.rank.getValueOrDefault(0) }
        Logger.i(
            TAG,
            "Checking ${sortedApps.size} Smart Handoff apps for eligibility"
        )

        for (app in sortedApps) {
            // checkAppTiming also rejects disabled apps. Under ForceShow, the lowest-ranked
            // enabled app wins.
            if (checkAppTiming(app, statManager)) {
                Logger.v(
                    TAG, "App ${app.appName.value} " +
                        "(rank: ${app.rank.getValue()}) meets timing criteria"
                )
                return app
            }
        }

        Logger.v(TAG, "No app meets the per-app timing criteria")
        return null
    }

    private fun isNetworkAvailable(): Boolean {
        val connectedToLocalNetwork = Environment.getNetworkInfo().isConnectedToLocalNetwork
        // Any discovered device satisfies this rule; rule 5 later narrows the check to the app's
        // device types.
        val hasDevices = DeviceCache.getInstance().getFoundDeviceCount() > 0
        return connectedToLocalNetwork && hasDevices
    }

    private fun isDeviceSelectionFree(): Boolean {
        return !CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnectingOrConnected()
    }

    /**
     * Checks if at least one of the app's handoff screen devices is available.
     * If an empty handoff screen devices list, return false.
     */
    private fun hasHandoffDevices(
        config: SmartHandoffAppConfig
    ): Boolean {
        val handoffScreenDevices = config.handoffScreenDevices
        // An empty list fails the rule rather than matching any device.
        if (handoffScreenDevices.isEmpty()) {
            Logger.w(
                TAG,
                "No handoff devices configured for app ${config.appName}"
            )
            return false
        }

        return hasMatchingDevice(handoffScreenDevices)
    }

    private fun hasMatchingDevice(handoffScreenDevices: List<ScreenDeviceConfig>): Boolean {
        val discoveredDevices =
            DeviceCache.getInstance().getFoundDeviceList()
        for (handoffDevice in handoffScreenDevices) {
            for (discoveredDevice in discoveredDevices) {
                // Matching uses device type only. One discovered device of any listed type is
                // enough.
                if (handoffDevice.mDeviceType == discoveredDevice.getDeviceType().mConfigName) {
                    Logger.v(
                        TAG,
                        "Found matching handoff device: " + handoffDevice.mDeviceType
                    )
                    return true
                }
            }
        }
        return false
    }
}
