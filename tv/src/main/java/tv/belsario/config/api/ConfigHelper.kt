package tv.belsario.config.api

/**
 * Answers about the screen device configs that controllers and their factory share.
 */
class ConfigHelper {
    companion object {
        /**
         * True when the device type's target app is a receiver that runs the host's applet (rather
         * than the host's own app). False without a config for that type.
         */
        fun isTargetAppReceiverWithApplets(configName: String): Boolean {
            return try {
                val config = ConfigManager.getInstance().getScreenDeviceConfig(configName)
                config != null && config.mTargetAppType != TargetAppType.APP
            } catch (e: ConfigDBException) {
                false
            }
        }
    }
}
