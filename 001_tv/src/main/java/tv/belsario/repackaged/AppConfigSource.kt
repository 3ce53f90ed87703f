package tv.belsario.repackaged

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/**
 * A source of the smart handoff settings, one link of SmartHandoffConfigManager's chain (message
 * provider, cloud config, empty fallback). The cloud source reads: isEnabled "flow.enabled",
 * getMode "flow.minimumGapInHours", getApps "apps"; per app getAppName "configName",
 * getAppPriority "rank", getAppSubtitle "appName", getAppDescription "card.imageCardLogoUrl",
 * getAppTagline "card.imageCardTitle", getAppIconUrl "card.imageCardSubtitle", getAppLabel
 * "card.imageUrl", getTvPrompt "card.title", getBigScreenPrompt "card.subtitle", getAppType
 * "flow.minimumGapInDays", isAppSupported "flow.enabled", getDevicesForApp "screenDevices".
 */
interface AppConfigSource {
    fun isEnabled(): Boolean
    fun getMode(): Int
    fun getApps(): List<SmartHandoffAppConfig>
    fun getAppCount(): Int
    fun getApp(position: Int): SmartHandoffAppConfig?
    fun getAppName(app: SmartHandoffAppConfig): String
    fun getAppPriority(app: SmartHandoffAppConfig): Int
    fun getAppSubtitle(app: SmartHandoffAppConfig): String
    fun getAppDescription(app: SmartHandoffAppConfig): String
    fun getAppTagline(app: SmartHandoffAppConfig): String
    fun getAppIconUrl(app: SmartHandoffAppConfig): String
    fun getAppLabel(app: SmartHandoffAppConfig): String
    fun getTvPrompt(app: SmartHandoffAppConfig): String
    fun getBigScreenPrompt(app: SmartHandoffAppConfig): String
    fun getAppType(app: SmartHandoffAppConfig): Int
    fun isAppSupported(app: SmartHandoffAppConfig): Boolean
    fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig>
    fun getScreenCount(): Int
    fun getScreen(position: Int): ScreenDeviceConfig?
}
