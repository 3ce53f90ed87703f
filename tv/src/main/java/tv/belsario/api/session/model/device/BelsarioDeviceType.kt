package tv.belsario.api.session.model.device

/**
 * Used as the deviceType of BelsarioDevice, where that field may also be null.
 */
enum class BelsarioDeviceType {
  ANDROID_MOBILE,
  IOS,
  ANDROID_TV,
  FIRE_TV,
  ROKU,
  SAMSUNG_TIZEN,
  LG_WEB_OS,
  VIZIO_SMARTCAST,
  UNKNOWN,
  ;

  companion object {
    /**
     * The type of a device by its config name (DeviceType.mConfigName); UNKNOWN for the others.
     */
    @JvmStatic
    fun ofValue(configName: String?): BelsarioDeviceType = when (configName) {
      "android" -> ANDROID_MOBILE
      "sony_android_tv" -> ANDROID_TV
      "firetv" -> FIRE_TV
      "roku" -> ROKU
      "samsungtv_tizen" -> SAMSUNG_TIZEN
      "lg_webos" -> LG_WEB_OS
      "vizio_smartcast" -> VIZIO_SMARTCAST
      else -> UNKNOWN
    }
  }
}
