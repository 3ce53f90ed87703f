package tv.belsario.repackaged

import android.content.Context
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.api.BelsarioContext
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/**
 * Facade for the Smart Handoff cross-app handoff config.
 * 
 * Provides a convenient way to access smart handoff target app configuration data
 * using named methods.
 * 
 * Usage:
 * ```
 * SmartHandoffConfigManager smartHandoffConfig = SmartHandoffConfigManager.Companion.obtain();
 * 
 * // Get current app configuration
 * String appName = smartHandoffConfig.getCurrentAppName();
 * String logoUrl = smartHandoffConfig.getCurrentAppImageCardLogoUrl();
 * int rank = smartHandoffConfig.getCurrentAppRank();
 * 
 * // Check feature flags
 * boolean smartHandoffEnabled = smartHandoffConfig.isEnabled();
 * ```
 */
internal class SmartHandoffConfigManager private constructor() {
    
    // Delegate configuration management to a chain of config sources
    private var delegate: AppConfigSource
    
    // ID of the current app config, set by callers
    var configId: Int? = null

    
    companion object {
        /**
         * Volatile, so a thread taking the unlocked path in obtain() never sees an instance whose
         * init block has not finished.
         */
        @Volatile
        private var instance: SmartHandoffConfigManager? = null
        
        /**
         * Obtain the singleton instance of SmartHandoffConfigManager.
         * @return The singleton SmartHandoffConfigManager instance
         */
        fun obtain(): SmartHandoffConfigManager {
            // Double-checked locking: the unlocked read is the fast path once the instance exists,
            // and the second read inside the lock stops two racing threads from each building an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: SmartHandoffConfigManager().also { instance = it }
            }
        }

        /**
         * Clear the singleton instance.
         */
        fun clearInstance() {
            // Not synchronized. Callers that already hold the old instance keep using it. The next
            // obtain() builds a fresh instance, which rebuilds the delegate chain and starts with
            // configId back at null.
            instance = null
        }
    }

    /**
     * Initialize the delegate configuration chain.
     */
    init {
        // Runs once per instance, inside obtain()'s lock on first use. The context is captured
        // here and kept until the delegate is replaced.
        val configManager = ConfigManager.getInstance()
        val context = BelsarioContext.getInstance().applicationContext
        delegate = createDelegate(configManager, context)
    }

    private fun createDelegate(configManager: ConfigManager, context: Context): AppConfigSource {
        // Innermost layer of the chain: whatever the outer sources do not supply comes from this
        // empty config.
        val emptySmartHandoffConfig = EmptySmartHandoffConfig()
        
        // Layer the config sources over an empty fallback
        val cloudPreloadedConfigSource = CloudSmartHandoffConfigSource(emptySmartHandoffConfig)
        
        // Outermost layer. All AppConfigSource calls on this manager go to the message provider
        // first, which wraps the cloud source, which wraps the empty config.
        return SmartHandoffMessageProvider(cloudPreloadedConfigSource, context)
    }


    /**
     * Resolve the current app configuration. Returns the config matching configId
     * if found, otherwise returns an empty smart handoff app config.
     */
    private fun resolveAppConfig(): SmartHandoffAppConfig {
        // A null configId, or an id no config matches, yields a config over an empty JSONObject,
        // never null. Every getCurrent* method therefore reads from this empty config instead of
        // failing.
        return configId?.let { findConfigById(it) }
            ?: SmartHandoffAppConfig(JSONObject())
    }

    /**
     * Find a smart handoff app config by name.
     *
     * @param configName The smart handoff app name to find
     * @return SmartHandoffAppConfig if found, null otherwise
     */
    fun findConfigByName(configName: String): SmartHandoffAppConfig? {
        // Linear scan over the delegate's current list. If several configs share a name, the first
        // in list order wins, and a miss returns null.
        return appConfigs.find { getAppConfigName(it) == configName }
    }

    /**
     * Find a smart handoff app config by ID.
     *
     * @param id The smart handoff app ID to find
     * @return SmartHandoffAppConfig if found, null otherwise
     */
    fun findConfigById(id: Int): SmartHandoffAppConfig? {
        // Same rule as findConfigByName: the first config whose number equals id wins, and a miss
        // returns null. resolveAppConfig relies on this null to fall back to the empty config.
        return appConfigs.find { getAppRank(it) == id }
    }

    // The chain's values under this facade's names
    
    /**
     * Check if Smart Handoff feature is enabled.
     * Delegates to the underlying smart handoff config source chain.
     */
    val isEnabled: Boolean
        get() = delegate.isEnabled()

    /**
     * Get the minimum gap in hours between smart handoff cards (the chain's mode).
     * Delegates to the underlying smart handoff config source chain.
     */
    val minimumGapInHours: Int
        get() = delegate.getMinimumGapInHours()

    /**
     * Get all smart handoff app configurations.
     * Delegates to the underlying smart handoff config source chain.
     */
    val appConfigs: List<SmartHandoffAppConfig>
        get() = delegate.getApps()

    /**
     * Get the total number of configs.
     */
    val configCount: Int
        get() = delegate.getAppCount()

    /**
     * Get the capacity of the config system.
     */
    fun getCapacity(): Int {
        return delegate.getScreenCount()
    }

    /**
     * Get a smart handoff app config by index.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppConfig(index: Int): SmartHandoffAppConfig? {
        return delegate.getApp(index)
    }

    /**
     * Get smart handoff app config name from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppConfigName(app: SmartHandoffAppConfig): String {
        return delegate.getAppConfigName(app)
    }

    /**
     * Get smart handoff app rank (used as its ID) from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppRank(app: SmartHandoffAppConfig): Int {
        return delegate.getAppRank(app)
    }

    /**
     * Get smart handoff app name from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppName(app: SmartHandoffAppConfig): String {
        return delegate.getAppName(app)
    }

    /**
     * Get smart handoff app image card logo URL from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppImageCardLogoUrl(app: SmartHandoffAppConfig): String {
        return delegate.getAppImageCardLogoUrl(app)
    }

    /**
     * Get smart handoff app image card title from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppImageCardTitle(app: SmartHandoffAppConfig): String {
        return delegate.getAppImageCardTitle(app)
    }

    /**
     * Get smart handoff app image card subtitle from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppImageCardSubtitle(app: SmartHandoffAppConfig): String {
        return delegate.getAppImageCardSubtitle(app)
    }

    /**
     * Get smart handoff app image URL from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppImageUrl(app: SmartHandoffAppConfig): String {
        return delegate.getAppImageUrl(app)
    }

    /**
     * Get smart handoff app card title from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppCardTitle(app: SmartHandoffAppConfig): String {
        return delegate.getAppCardTitle(app)
    }

    /**
     * Get smart handoff app card subtitle from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppCardSubtitle(app: SmartHandoffAppConfig): String {
        return delegate.getAppCardSubtitle(app)
    }

    /**
     * Get smart handoff app minimum gap in days from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppMinimumGapInDays(app: SmartHandoffAppConfig): Int {
        return delegate.getAppMinimumGapInDays(app)
    }

    /**
     * Check if smart handoff app is enabled.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun isAppEnabled(app: SmartHandoffAppConfig): Boolean {
        return delegate.isAppEnabled(app)
    }

    /**
     * Get smart handoff app devices from app config.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getAppDevices(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
        return delegate.getDevicesForApp(app)
    }

    /**
     * Get a device config by index.
     * Delegates to the underlying smart handoff config source chain.
     */
    fun getDeviceConfig(index: Int): ScreenDeviceConfig? {
        return delegate.getScreen(index)
    }

    // Convenience methods for concise access to current smart handoff app information
    
    /**
     * Get current smart handoff app config name.
     */
    fun getCurrentAppConfigName(): String {
        // Each getCurrent* call resolves the config again. If configId or the delegate changes
        // between two calls, the two results can come from different app configs.
        return getAppConfigName(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app rank (ID).
     */
    fun getCurrentAppRank(): Int {
        return getAppRank(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app name.
     */
    fun getCurrentAppName(): String {
        return getAppName(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app image card logo URL.
     */
    fun getCurrentAppImageCardLogoUrl(): String {
        return getAppImageCardLogoUrl(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app image card title.
     */
    fun getCurrentAppImageCardTitle(): String {
        return getAppImageCardTitle(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app image card subtitle.
     */
    fun getCurrentAppImageCardSubtitle(): String {
        return getAppImageCardSubtitle(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app image URL.
     */
    fun getCurrentAppImageUrl(): String {
        return getAppImageUrl(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app card title.
     */
    fun getCurrentAppCardTitle(): String {
        return getAppCardTitle(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app card subtitle.
     */
    fun getCurrentAppCardSubtitle(): String {
        return getAppCardSubtitle(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app minimum gap in days.
     */
    fun getCurrentAppMinimumGapInDays(): Int {
        return getAppMinimumGapInDays(resolveAppConfig())
    }
    
    /**
     * Check if current smart handoff app is enabled.
     */
    fun isCurrentAppEnabled(): Boolean {
        return isAppEnabled(resolveAppConfig())
    }
    
    /**
     * Get current smart handoff app devices.
     */
    fun getCurrentAppDevices(): List<ScreenDeviceConfig> {
        return getAppDevices(resolveAppConfig())
    }
    
    // Replace the delegate for testing
    @VisibleForTesting
    fun setDelegate(configManager: ConfigManager, context: Context) {
        // Rebuilds the whole chain over the new context; configId is left unchanged. The swap
        // takes no lock, so a thread reading the delegate concurrently may see the old chain or
        // the new one.
        delegate = createDelegate(configManager, context)
    }
    
    @VisibleForTesting
    fun resetDelegate() {
        // Leaves only the bare empty config, with no cloud or message layers in front of it. Every
        // lookup then answers from the empty fallback, and the find methods search the empty
        // config's list.
        delegate = EmptySmartHandoffConfig()
    }
}
