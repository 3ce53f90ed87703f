package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

/**
 * Texts of the smart install card that lists several devices; a null field keeps the configured
 * text.
 */
class MultiDeviceSmartInstallCardConfiguration : CardConfiguration() {

    var title: CharSequence? = null

    var subtitle: CharSequence? = null

}
