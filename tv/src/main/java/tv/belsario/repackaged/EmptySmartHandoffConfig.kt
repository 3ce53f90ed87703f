/*
 * Stands in as the AppConfigSource when no SmartHandoff config exists. The feature and every app
 * report disabled, counts are 0, lists are empty, and lookups by position return null. Most
 * per-app text getters return empty strings, but the app card title and subtitle return fixed
 * template text, and both gap getters return 2 rather than 0.
 */
package tv.belsario.repackaged

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/************************************************************
 *
 * EmptySmartHandoffConfig class
 * NULL state class for no SmartHandoff config
 *
 ************************************************************/
class EmptySmartHandoffConfig : AppConfigSource {

    override fun isEnabled(): Boolean {
        return false;
    }

    /**
     * A minimum gap of 2 hours is also the fallback SmartHandoffDelegate uses when it has no source.
     */
    override fun getMinimumGapInHours(): Int {
        return 2;
    }

    //
    // App-related methods
    //
    /******************************************************************
     *
     * Apps
     *
     ******************************************************************/

    override fun getApps(): List<SmartHandoffAppConfig> {
        return emptyList()
    }


    override fun getAppCount(): Int {
        // Matches getApps being empty, so the count and the list agree.
        return 0;
    }

    override fun getApp(position: Int): SmartHandoffAppConfig? {
        // Returns null for every position, including 0.
        return null;
    }

    override fun getAppConfigName(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppRank(app: SmartHandoffAppConfig): Int {
        return 0;
    }

    override fun getAppName(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppImageCardLogoUrl(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppImageCardTitle(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppImageCardSubtitle(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppImageUrl(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppCardTitle(app: SmartHandoffAppConfig): String {
        // Unlike the other text getters, this returns fixed text with a literal <app_name> token
        // whatever app is passed, while SmartHandoffDelegate without a source returns an empty
        // string here.
        return "Get <app_name> on your TV"
    }

    override fun getAppCardSubtitle(app: SmartHandoffAppConfig): String {
        return "Stream <app_name> content on your big screen"
    }

    /**
     * A minimum gap of 2 days here, while SmartHandoffDelegate falls back to 0 without a source.
     */
    override fun getAppMinimumGapInDays(app: SmartHandoffAppConfig): Int {
        return 2
    }

    override fun isAppEnabled(app: SmartHandoffAppConfig): Boolean {
        // Disabled for any app, consistent with isEnabled returning false.
        return false;
    }

    override fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
        return emptyList()
    }

    //
    // Screen-related methods
    //
    /******************************************************************
     *
     * Devices
     *
     ******************************************************************/
    override fun getScreenCount(): Int {
        // With 0 screens there is no valid position, and getScreen returns null anyway.
        return 0
    }

    override fun getScreen(position: Int): ScreenDeviceConfig? {
        return null
    }
}
