package tv.belsario.api.uiConfig.cardConfig.smartHelp

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

/**
 * Texts of the guided smart install card; a null field keeps the configured text.
 */
class GuidedSmartInstallCardConfiguration : CardConfiguration() {

    var title: String? = null

    var subtitle: String? = null

    var ctaText: String? = null

}
