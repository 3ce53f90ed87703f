/*
 * Layers cloud-delivered SmartHandoff settings over the values the superclass delegate already
 * computes. The global settings (enabled flag, minimum gap in hours, app list) re-read the cloud
 * config through the smartHandoffConfig getter on every call, so nothing is cached and no call
 * order is required. The per-app getters never touch that getter; they read only the
 * SmartHandoffAppConfig passed in, falling back to the delegate's value for that same app.
 */
package tv.belsario.repackaged

import tv.belsario.config.api.ConfigDBException
import tv.belsario.config.api.ConfigManager
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffConfig
import tv.belsario.utils.Logger

/**
 * Each value is first computed from the base delegate. The cloud SmartHandoff config value
 * overrides it when the config is present, with the base value passed as the default.
 */
class CloudSmartHandoffConfigSource(appConfigSource: AppConfigSource?) : SmartHandoffDelegate(appConfigSource) {

    /**
     * The config is fetched again on every access. A ConfigDBException is logged and treated as no
     * config, so callers fall back to the delegate.
     */
    private val smartHandoffConfig: SmartHandoffConfig?
        get() {
            // ConfigManager.getInstance() is hit on every access. Only ConfigDBException is
            // caught, so any other exception reaches the callers of isEnabled,
            // getMinimumGapInHours and getApps.
            try {
                return ConfigManager.getInstance().smartHandoffConfig()
            } catch (e: ConfigDBException) {
                Logger.w(TAG, "SmartHandoff Config not available: " + e.localizedMessage)
            }
            return null
        }


    override fun isEnabled(): Boolean {
            // The delegate value is always computed first, even when cloud config exists, because
            // getValueOrDefault needs it as the fallback. For example, if the delegate says false
            // and the cloud flag has no value, false is returned.
            var isEnabled = super.isEnabled()
            // Copying to a local means the getter, and so ConfigManager, is called once here
            // rather than at both the null check and the read. The local also allows the non-null
            // smart cast.
            val smartHandoffConfig = smartHandoffConfig
            if (smartHandoffConfig != null) {
                isEnabled = smartHandoffConfig.flowConfig.isEnabled.getValueOrDefault(isEnabled)
            }
            return isEnabled
        }

    override fun getMinimumGapInHours(): Int {
            var minimumGapInHours = super.getMinimumGapInHours()
            val smartHandoffConfig = smartHandoffConfig
            if (smartHandoffConfig != null) {
                // This global gap is in hours, while the per-app gap in getAppMinimumGapInDays is
                // in days, and no conversion links the two.
                minimumGapInHours = smartHandoffConfig.flowConfig.minimumGapInHours.getValueOrDefault(minimumGapInHours)
            }
            return minimumGapInHours
        }

    override fun getApps(): List<SmartHandoffAppConfig> {
            val smartHandoffConfig = smartHandoffConfig
            // When cloud config exists, its appConfigs are returned even if empty, and there is no
            // fallback to super.apps.
            if (smartHandoffConfig != null) {
                return smartHandoffConfig.appConfigs
            }
            return super.getApps()
        }

    override fun getAppConfigName(app: SmartHandoffAppConfig): String {
        // Per-app overrides read only fields of the given app, so they do not depend on the
        // smartHandoffConfig fetch succeeding. The delegate is still called first on every call.
        var appConfigName = super.getAppConfigName(app)
        return app.configName.getValueOrDefault(appConfigName)
    }

    override fun getAppRank(app: SmartHandoffAppConfig): Int {
        var appRank = super.getAppRank(app)
        return app.rank.getValueOrDefault(appRank)
    }

    override fun getAppName(app: SmartHandoffAppConfig): String {
        var appName = super.getAppName(app)
        return app.appName.getValueOrDefault(appName)
    }

    override fun getAppImageCardLogoUrl(app: SmartHandoffAppConfig): String {
        var imageCardLogoUrl = super.getAppImageCardLogoUrl(app)
        return app.cardConfig.imageCardLogoUrl.getValueOrDefault(imageCardLogoUrl)
    }

    override fun getAppImageCardTitle(app: SmartHandoffAppConfig): String {
        var imageCardTitle = super.getAppImageCardTitle(app)
        return app.cardConfig.imageCardTitle.getValueOrDefault(imageCardTitle)
    }

    override fun getAppImageCardSubtitle(app: SmartHandoffAppConfig): String {
        var imageCardSubtitle = super.getAppImageCardSubtitle(app)
        return app.cardConfig.imageCardSubtitle.getValueOrDefault(imageCardSubtitle)
    }

    override fun getAppImageUrl(app: SmartHandoffAppConfig): String {
        var imageUrl = super.getAppImageUrl(app)
        return app.cardConfig.imageUrl.getValueOrDefault(imageUrl)
    }

    override fun getAppCardTitle(app: SmartHandoffAppConfig): String {
        var cardTitle = super.getAppCardTitle(app)
        return app.cardConfig.title.getValueOrDefault(cardTitle)
    }

    override fun getAppCardSubtitle(app: SmartHandoffAppConfig): String {
        var cardSubtitle = super.getAppCardSubtitle(app)
        return app.cardConfig.subtitle.getValueOrDefault(cardSubtitle)
    }

    override fun getAppMinimumGapInDays(app: SmartHandoffAppConfig): Int {
        var minimumGapInDays = super.getAppMinimumGapInDays(app)
        // Days, not hours: the cloud value replaces the delegate's day count directly.
        return app.flowConfig.minimumGapInDays.getValueOrDefault(minimumGapInDays)
    }

    override fun isAppEnabled(app: SmartHandoffAppConfig): Boolean {
        var isAppEnabled = super.isAppEnabled(app)
        return app.flowConfig.isEnabled.getValueOrDefault(isAppEnabled)
    }

    override fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
        // Only an empty list triggers the fallback; a non-empty cloud list fully replaces the
        // delegate's devices and is never merged with them.
        var devices = app.handoffScreenDevices
        // Unlike apps, an empty cloud device list falls back to the delegate's devices.
        if (devices.isEmpty()) {
            devices = super.getDevicesForApp(app)
        }
        return devices
    }

    companion object {
        private const val TAG = "CloudSmartHandoffConfigSource"
    }
}
