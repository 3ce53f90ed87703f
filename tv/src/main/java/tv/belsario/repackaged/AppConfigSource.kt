package tv.belsario.repackaged

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/**
 * A source of the smart handoff settings, one link of SmartHandoffConfigManager's chain (message
 * provider, cloud config, empty fallback). The cloud source reads: isEnabled "flow.enabled",
 * getMinimumGapInHours "flow.minimumGapInHours", getApps "apps"; per app getAppConfigName "configName",
 * getAppRank "rank", getAppName "appName", getAppImageCardLogoUrl "card.imageCardLogoUrl",
 * getAppImageCardTitle "card.imageCardTitle", getAppImageCardSubtitle "card.imageCardSubtitle", getAppImageUrl
 * "card.imageUrl", getAppCardTitle "card.title", getAppCardSubtitle "card.subtitle", getAppMinimumGapInDays
 * "flow.minimumGapInDays", isAppEnabled "flow.enabled", getDevicesForApp "screenDevices".
 */
interface AppConfigSource {
    fun isEnabled(): Boolean
    fun getMinimumGapInHours(): Int
    fun getApps(): List<SmartHandoffAppConfig>
    fun getAppCount(): Int
    fun getApp(position: Int): SmartHandoffAppConfig?
    fun getAppConfigName(app: SmartHandoffAppConfig): String
    fun getAppRank(app: SmartHandoffAppConfig): Int
    fun getAppName(app: SmartHandoffAppConfig): String
    fun getAppImageCardLogoUrl(app: SmartHandoffAppConfig): String
    fun getAppImageCardTitle(app: SmartHandoffAppConfig): String
    fun getAppImageCardSubtitle(app: SmartHandoffAppConfig): String
    fun getAppImageUrl(app: SmartHandoffAppConfig): String
    fun getAppCardTitle(app: SmartHandoffAppConfig): String
    fun getAppCardSubtitle(app: SmartHandoffAppConfig): String
    fun getAppMinimumGapInDays(app: SmartHandoffAppConfig): Int
    fun isAppEnabled(app: SmartHandoffAppConfig): Boolean
    fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig>
    fun getScreenCount(): Int
    fun getScreen(position: Int): ScreenDeviceConfig?
}
