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
            try {
                return ConfigManager.getInstance().smartHandoffConfig()
            } catch (e: ConfigDBException) {
                Logger.w(TAG, "SmartHandoff Config not available: " + e.localizedMessage)
            }
            return null
        }


    override fun isEnabled(): Boolean {
            var isEnabled = super.isEnabled()
            val smartHandoffConfig = smartHandoffConfig
            if (smartHandoffConfig != null) {
                isEnabled = smartHandoffConfig.flowConfig.isEnabled.getValueOrDefault(isEnabled)
            }
            return isEnabled
        }

    override fun getMode(): Int {
            var flowMode = super.getMode()
            val smartHandoffConfig = smartHandoffConfig
            if (smartHandoffConfig != null) {
                flowMode = smartHandoffConfig.flowConfig.minimumGapInHours.getValueOrDefault(flowMode)
            }
            return flowMode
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

    override fun getAppName(app: SmartHandoffAppConfig): String {
        var appName = super.getAppName(app)
        return app.configName.getValueOrDefault(appName)
    }

    override fun getAppPriority(app: SmartHandoffAppConfig): Int {
        var appRank = super.getAppPriority(app)
        return app.rank.getValueOrDefault(appRank)
    }

    override fun getAppSubtitle(app: SmartHandoffAppConfig): String {
        var appSubTitle = super.getAppSubtitle(app)
        return app.appName.getValueOrDefault(appSubTitle)
    }

    override fun getAppDescription(app: SmartHandoffAppConfig): String {
        var appDesc = super.getAppDescription(app)
        return app.cardConfig.imageCardLogoUrl.getValueOrDefault(appDesc)
    }

    override fun getAppTagline(app: SmartHandoffAppConfig): String {
        var appTagLine = super.getAppTagline(app)
        return app.cardConfig.imageCardTitle.getValueOrDefault(appTagLine)
    }

    override fun getAppIconUrl(app: SmartHandoffAppConfig): String {
        var appIcon = super.getAppIconUrl(app)
        return app.cardConfig.imageCardSubtitle.getValueOrDefault(appIcon)
    }

    override fun getAppLabel(app: SmartHandoffAppConfig): String {
        var appLabel = super.getAppLabel(app)
        return app.cardConfig.imageUrl.getValueOrDefault(appLabel)
    }

    override fun getTvPrompt(app: SmartHandoffAppConfig): String {
        var tvPrompt = super.getTvPrompt(app)
        return app.cardConfig.title.getValueOrDefault(tvPrompt)
    }

    override fun getBigScreenPrompt(app: SmartHandoffAppConfig): String {
        var bsScreenPrompt = super.getBigScreenPrompt(app)
        return app.cardConfig.subtitle.getValueOrDefault(bsScreenPrompt)
    }

    override fun getAppType(app: SmartHandoffAppConfig): Int {
        var appType = super.getAppType(app)
        return app.flowConfig.minimumGapInDays.getValueOrDefault(appType)
    }

    override fun isAppSupported(app: SmartHandoffAppConfig): Boolean {
        var isAppSupported = super.isAppSupported(app)
        return app.flowConfig.isEnabled.getValueOrDefault(isAppSupported)
    }

    override fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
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
