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
     * Mode 2 is also the fallback SmartHandoffDelegate uses when it has no source.
     */
    override fun getMode(): Int {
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
        return 0;
    }

    /**
     * Null for every position, matching an app count of 0.
     */
    override fun getApp(position: Int): SmartHandoffAppConfig? {
        return null;
    }

    override fun getAppName(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppPriority(app: SmartHandoffAppConfig): Int {
        return 0;
    }

    override fun getAppSubtitle(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppDescription(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppTagline(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppIconUrl(app: SmartHandoffAppConfig): String {
        return ""
    }

    override fun getAppLabel(app: SmartHandoffAppConfig): String {
        return ""
    }

    /**
     * The "<app_name>" placeholder is returned as is; this class does no substitution.
     */
    override fun getTvPrompt(app: SmartHandoffAppConfig): String {
        return "Get <app_name> on your TV"
    }

    override fun getBigScreenPrompt(app: SmartHandoffAppConfig): String {
        return "Stream <app_name> content on your big screen"
    }

    /**
     * App type 2 here, while SmartHandoffDelegate falls back to 0 without a source.
     */
    override fun getAppType(app: SmartHandoffAppConfig): Int {
        return 2
    }

    /**
     * Every app is reported unsupported and has no devices, matching isEnabled returning false.
     */
    override fun isAppSupported(app: SmartHandoffAppConfig): Boolean {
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
        return 0
    }

    override fun getScreen(position: Int): ScreenDeviceConfig? {
        return null
    }
}
