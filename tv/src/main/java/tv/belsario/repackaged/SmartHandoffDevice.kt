package tv.belsario.repackaged

import tv.belsario.config.api.AppSetupMode
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.model.controllers.devices.base.DeviceController
import tv.belsario.model.types.devices.DeviceInstance as Device
import tv.belsario.utils.Logger

/**
 * SmartHandoffDevice represents a virtual device instance for Smart Handoff scenarios.
 * It wraps a real device and exposes a config built for a specific Smart Handoff target app.
 */
class SmartHandoffDevice : Device {
    companion object {
        private const val TAG = "SmartHandoffDeviceInstance"
    }

    /**
     * One instance exists per pairing of a real device and a handoff app, and it serves a config
     * that merges the two.
     */
    private val realDevice: Device
    private val handoffAppName: String
    private val handoffConfig: ScreenDeviceConfig
    private val computedConfig: ScreenDeviceConfig

    /**
     * Creates a new SmartHandoffDevice instance for a specific app and device.
     *
     * @param realDevice The actual physical device this virtual instance represents
     * @param handoffConfig Custom config for the handoff target app
     * @param handoffAppName The Smart Handoff app this instance serves
     */
    constructor(realDevice: Device, handoffConfig: ScreenDeviceConfig, handoffAppName: String) : super(realDevice) {
        this.realDevice = realDevice
        this.handoffAppName = handoffAppName
        this.handoffConfig = handoffConfig

        // buildConfig reads realDevice and handoffConfig, so it must run after they are assigned.
        // The result is built once and does not follow later changes to either source.
        this.computedConfig = buildConfig()

        Logger.v(TAG, "Created SmartHandoff virtual device: " + this.mFriendlyName + " for app: " + handoffAppName)
        Logger.v(TAG, "Init SmartHandoffDeviceInstance with real device: " + realDevice.mDeviceController)
    }

    fun isVirtual(): Boolean {
        return true // Mark this as a virtual device
    }

    override fun getConfig(): ScreenDeviceConfig {
        return computedConfig
    }

    /**
     * Gets the real device this instance represents
     */
    fun getRealDevice(): Device {
        return realDevice
    }

    /**
     * Gets the custom config for this Smart Handoff target app
     */
    fun getHandoffConfig(): ScreenDeviceConfig {
        return handoffConfig
    }

    /**
     * Cleans up this SmartHandoff device instance by disconnecting its controller.
     */
    fun cleanup() {
        Logger.d(TAG, "Cleaning up SmartHandoff device: " + this.mFriendlyName + " for " + handoffAppName)

        val controller = this.mDeviceController
        if (controller != null) {
            try {
                controller.disconnect(false, "USER_INVOKED_DISCONNECT")
            } catch (e: Exception) {
                Logger.e(TAG, "Error disconnecting controller during cleanup: " + e.message)
            }

            // The controller is cleared even when disconnect throws, so a repeated cleanup() does
            // not disconnect again.
            this.mDeviceController = null
        }
    }

    /**
     * Gets the app setup mode from the computed handoff configuration.
     *
     * @return The app setup mode
     */
    fun getAppSetupMode(): AppSetupMode {
        return AppSetupMode.fromString(computedConfig.mAppSetupMode)
    }

    fun getHandoffAppName(): String {
        return handoffAppName
    }

    fun getComputedConfig(): ScreenDeviceConfig {
        return computedConfig
    }

    /**
     * The controller that carries the handoff session's events to and from the TV app.
     */
    val eventSource: DeviceController?
        get() = mDeviceController

    /**
     * The campaign of this handoff: the "campaign" object of the handoff app's screen device entry.
     */
    fun campaignConfig(): SmartHandoffCampaignConfig {
        return SmartHandoffCampaignConfig(handoffConfig.mJson.optJSONObject("campaign"))
    }

    /**
     * Whether the discovered device is the real device this handoff device stands for.
     */
    fun matches(device: Device): Boolean {
        return realDevice == device
    }

    private fun buildConfig(): ScreenDeviceConfig {
        // If the base config is null, only the handoff fields below are set, and every other field
        // keeps the ScreenDeviceConfig defaults.
        val baseConfig = realDevice.getConfig()

        val config = ScreenDeviceConfig()

        if (baseConfig != null) {
            config.mDeviceType = baseConfig.mDeviceType
            config.mJson = baseConfig.mJson
            config.mAppStatusMethod = baseConfig.mAppStatusMethod
            config.mAppWakeupMethod = baseConfig.mAppWakeupMethod
            // These assignments share the base config's objects rather than copying them.
            config.mFilters = baseConfig.mFilters
            config.mMutuallyExclusiveFilters = baseConfig.mMutuallyExclusiveFilters

            config.mStreamInfo = baseConfig.mStreamInfo
            config.mCustomParams = baseConfig.mCustomParams
            config.mFeaturesInfo = baseConfig.mFeaturesInfo
            config.mSyncInfo = baseConfig.mSyncInfo
            config.priority = baseConfig.priority
        }

        // App-identity fields always come from the handoff target, replacing whatever the base
        // device had.
        config.mAppName = handoffConfig.mAppName
        config.mDialName = handoffConfig.mDialName
        config.mAppStoreId = handoffConfig.mAppStoreId
        config.mPackageName = handoffConfig.mPackageName
        config.mTargetAppId = handoffConfig.mTargetAppId
        config.mAppType = handoffConfig.mAppType
        config.mAppSetupMode = handoffConfig.mAppSetupMode

        // The handoff status method overrides the base one only when it is non-empty. Otherwise
        // the base value copied above stays.
        if (handoffConfig.mAppStatusMethod.length > 0) {
            config.mAppStatusMethod = handoffConfig.mAppStatusMethod
        }

        Logger.d(TAG, "Custom config created for " + handoffAppName +
                " - dialName: " + config.mDialName +
                ", appStoreId: " + config.mAppStoreId +
                ", targetAppId: " + config.mTargetAppId)

        return config
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SmartHandoffDevice) return false

        // Equality uses the device id plus the app name, so one real device yields distinct
        // entries per handoff app. hashCode combines the same two fields to stay consistent.
        return this.mBelsarioUniqueDeviceID == other.mBelsarioUniqueDeviceID && handoffAppName == other.handoffAppName
    }

    override fun hashCode(): Int {
        return this.mBelsarioUniqueDeviceID.hashCode() * 31 + handoffAppName.hashCode()
    }

    override fun toString(): String {
        return "SmartHandoffDevice(" +
                "realDevice=" + realDevice.mFriendlyName +
                ", handoffApp=" + handoffAppName +
                ", dialName=" + computedConfig.mDialName +
                ", appStoreId=" + computedConfig.mAppStoreId +
                ", targetAppId=" + computedConfig.mTargetAppId +
                ")"
    }
}
