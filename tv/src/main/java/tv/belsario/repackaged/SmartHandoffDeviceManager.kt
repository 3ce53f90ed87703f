package tv.belsario.repackaged

import java.util.concurrent.ConcurrentHashMap

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.types.devices.DeviceInstance as Device
import tv.belsario.utils.Logger

/**
 * SmartHandoffDeviceManager - Manages creation and lifecycle of SmartHandoffDevice instances
 *
 * This class:
 * - Creates SmartHandoffDevice instances from real discovered devices
 * - Manages their lifecycle (cleanup when app closes)
 * - Provides access to the virtual devices created per app
 */
class SmartHandoffDeviceManager private constructor() {

    // ========================================================================
    // Data
    // ========================================================================

    // App display name -> List of SmartHandoffDevice instances created for that app
    private val activeVirtualDevices = ConcurrentHashMap<String, MutableList<SmartHandoffDevice>>()

    // ========================================================================
    // Device Creation
    // ========================================================================

    /**
     * Create virtual device instances from currently discovered Real devices
     *
     * This method:
     * 1. Checks if Smart Handoff is enabled
     * 2. Gets the selected app configuration
     * 3. Finds all discovered real devices matching configured device types
     * 4. Creates one virtual device instance per real device
     * 5. Keeps only the virtual devices whose controller could be set up
     *
     * @return List of created virtual devices (empty if none found or config disabled)
     */
    @Synchronized
    fun createVirtualDevices(): List<SmartHandoffDevice> {
        // Every early return leaves activeVirtualDevices unchanged. @Synchronized keeps two calls
        // from building lists for the same app at once.
        val configManager = SmartHandoffConfigManager.obtain()

        // Check if Smart Handoff is enabled globally
        if (!configManager.isEnabled) {
            Logger.w(TAG, "SmartHandoff feature disabled")
            return emptyList()
        }

        // Get selected app config
        configManager.configId ?: run {
            Logger.w(TAG, "No selected app config found")
            return emptyList()
        }

        // The stored list is keyed by this value, so cleanupAppDevices and getVirtualDevices must
        // be called with the same string.
        val appDisplayName = configManager.getCurrentAppName()

        // Check if app is enabled
        if (!configManager.isCurrentAppEnabled()) {
            Logger.w(TAG, "App disabled: $appDisplayName")
            return emptyList()
        }

        // Get device configs for this app
        val deviceConfigs = configManager.getCurrentAppDevices()
        if (deviceConfigs.isEmpty()) {
            Logger.w(TAG, "No device configs for: $appDisplayName")
            return emptyList()
        }

        // Get discovered real devices
        val registry = DeviceCache.getInstance()
        // Devices are visited in their natural order, so the returned list follows that order.
        val discoveredDevices = registry.getFoundDeviceList().sorted()

        if (discoveredDevices.isEmpty()) {
            Logger.w(TAG, "No devices found in network")
            return emptyList()
        }

        Logger.d(TAG, "Creating virtual devices for $appDisplayName (${discoveredDevices.size} devices found)")

        val virtualDevices = ArrayList<SmartHandoffDevice>()

        // Create one virtual device per discovered real device that matches config
        for (realDevice in discoveredDevices) {
            if (!realDevice.isOn()) {
                continue
            }

            // The first config whose mDeviceType equals the device type id wins. Devices whose
            // type has no config are skipped.
            val deviceConfig = findScreenDeviceConfig(realDevice, deviceConfigs)
            if (deviceConfig == null) {
                continue
            }

            val deviceName = realDevice.mFriendlyName

            try {
                // The controller starts as null so that initController alone decides whether the
                // device is kept; on false the device is dropped.
                val virtualDevice = SmartHandoffDevice(realDevice, deviceConfig, appDisplayName).apply {
                    this.mDeviceController = null
                }

                // Only devices whose controller could be set up are kept
                if (virtualDevice.setController()) {
                    virtualDevices.add(virtualDevice)
                    Logger.d(TAG, "Created virtual device: $deviceName")
                } else {
                    Logger.w(TAG, "Failed to set controller for device: $deviceName")
                }
            } catch (e: Exception) {
                // An exception for one device is logged and the loop moves on to the rest.
                Logger.e(TAG, "Error creating virtual device: $deviceName", e)
            }
        }

        // Store for cleanup later
        if (virtualDevices.isNotEmpty()) {
            // A later call for the same app cleans up and replaces the stored list. An empty
            // result is never stored.
            cleanupAppDevices(appDisplayName)
            activeVirtualDevices[appDisplayName] = virtualDevices
            Logger.i(TAG, "Created ${virtualDevices.size} virtual devices for $appDisplayName")
        } else {
            Logger.w(TAG, "No virtual devices created for $appDisplayName")
        }

        // This is the same list object held in the map. cleanupAppDevices clears it in place, so
        // callers holding it will see it empty.
        return virtualDevices
    }

    /**
     * Find screen device config for a device based on its type.
     *
     * @param device Device to find config for
     * @param deviceConfigs List of screen device configs to search
     * @return Matching ScreenDeviceConfig or null if not found
     */
    private fun findScreenDeviceConfig(device: Device, deviceConfigs: List<ScreenDeviceConfig>): ScreenDeviceConfig? {
        val deviceType = device.getDeviceType().mConfigName
        return deviceConfigs.find { it.mDeviceType == deviceType }
    }

    // ========================================================================
    // Virtual Device Access
    // ========================================================================

    /**
     * Get virtual devices for a specific app
     *
     * @param appDisplayName App display name
     * @return List of virtual devices (empty if none)
     */
    fun getVirtualDevices(appDisplayName: String): List<SmartHandoffDevice> {
        // Returns the live stored list, not a copy.
        return activeVirtualDevices[appDisplayName] ?: emptyList()
    }

    // ========================================================================
    // Cleanup
    // ========================================================================

    /**
     * Clean up devices for a specific app
     *
     * Cleans up and clears the devices and removes the app entry.
     *
     * @param appDisplayName App to clean up devices for
     */
    fun cleanupAppDevices(appDisplayName: String) {
        // An app with no stored devices is a no-op.
        val devices = activeVirtualDevices[appDisplayName] ?: return

        Logger.d(TAG, "Cleaning up ${devices.size} devices for $appDisplayName")

        for (device in devices) {
            // Each device gets its own try, so one failing disconnect or cleanup does not leave
            // the others connected.
            try {
                // Disconnect if connected
                device.mDeviceController?.disconnect(false, "USER_INVOKED_DISCONNECT")
                device.mDeviceController = null
                device.cleanup()
            } catch (e: Exception) {
                Logger.e(TAG, "Cleanup error: ${e.message}")
            }
        }

        // Clearing before removal empties any list already handed out by createVirtualDevices or
        // getVirtualDevices.
        devices.clear()
        activeVirtualDevices.remove(appDisplayName)
    }

    /**
     * Clean up all virtual devices
     */
    fun cleanupAllVirtualDevices() {
        Logger.i(TAG, "Cleaning up all virtual devices")

        // Keys are copied first because cleanupAppDevices removes entries while this loop runs.
        val appNames = activeVirtualDevices.keys.toList()
        for (appName in appNames) {
            cleanupAppDevices(appName)
        }

        activeVirtualDevices.clear()
    }

    // ========================================================================
    // Utility Methods
    // ========================================================================

    /**
     * Check if virtual devices exist for an app
     */
    fun hasVirtualDevices(appDisplayName: String): Boolean {
        // Both a missing entry and an empty list give false.
        return activeVirtualDevices[appDisplayName]?.isNotEmpty() == true
    }

    /**
     * Get count of active virtual devices
     */
    fun countVirtualDevices(): Int {
        // Sums across all apps. Entries changing concurrently may or may not be counted.
        var count = 0
        for (devices in activeVirtualDevices.values) {
            count += devices.size
        }
        return count
    }

    // ========================================================================
    // Singleton
    // ========================================================================

    companion object {
        @Volatile
        private var instance: SmartHandoffDeviceManager? = null

        fun getInstance(): SmartHandoffDeviceManager {
            // Double-checked locking. @Volatile makes the instance written inside synchronized
            // visible to the unlocked first read.
            return instance ?: synchronized(this) {
                instance ?: SmartHandoffDeviceManager().also { instance = it }
            }
        }

        /**
         * Devices are released before the reference is dropped, so the next getInstance starts
         * with an empty map.
         */
        fun resetInstance() {
            instance?.cleanupAllVirtualDevices()
            instance = null
        }

        private const val TAG: String = "SmartHandoffDeviceManager"
    }
}
