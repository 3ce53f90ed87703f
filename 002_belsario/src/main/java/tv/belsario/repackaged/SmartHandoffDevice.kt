package tv.belsario.repackaged

import tv.belsario.config.api.AppSetupMode
import tv.belsario.config.api.ScreenDeviceConfig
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

        Logger.v(TAG, "Created SmartHandoff virtual device: " + this.name + " for app: " + handoffAppName)
        Logger.v(TAG, "Init SmartHandoffDeviceInstance with real device: " + realDevice.deviceController)
    }

    override fun isVirtual(): Boolean {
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
        Logger.d(TAG, "Cleaning up SmartHandoff device: " + this.name + " for " + handoffAppName)

        val controller = this.deviceController
        if (controller != null) {
            try {
                controller.disconnect()
            } catch (e: Exception) {
                Logger.e(TAG, "Error disconnecting controller during cleanup: " + e.message)
            }

            // The controller is cleared even when disconnect throws, so a repeated cleanup() does
            // not disconnect again.
            this.deviceController = null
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

    private fun buildConfig(): ScreenDeviceConfig {
        // If the base config is null, only the handoff fields below are set, and every other field
        // keeps the ScreenDeviceConfig defaults.
        val baseConfig = realDevice.getBaseDevice().getConfig()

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
        return this.id == other.id && handoffAppName == other.handoffAppName
    }

    override fun hashCode(): Int {
        return this.id.hashCode() * 31 + handoffAppName.hashCode()
    }

    override fun toString(): String {
        return "SmartHandoffDevice(" +
                "realDevice=" + realDevice.name +
                ", handoffApp=" + handoffAppName +
                ", dialName=" + computedConfig.mDialName +
                ", appStoreId=" + computedConfig.mAppStoreId +
                ", targetAppId=" + computedConfig.mTargetAppId +
                ")"
    }
}
