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
}
