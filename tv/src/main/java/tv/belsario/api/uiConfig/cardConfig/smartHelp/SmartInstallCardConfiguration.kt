package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

/**
 * Texts of the smart install card; a null field keeps the configured text.
 */
class SmartInstallCardConfiguration : CardConfiguration() {

    var title: String? = null

    var subtitle: CharSequence? = null

    var ctaText: String? = null

}
