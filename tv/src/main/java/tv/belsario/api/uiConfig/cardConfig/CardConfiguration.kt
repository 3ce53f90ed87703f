package tv.belsario.api.uiConfig.cardConfig

/**
 * Base of the host's per-card configurations, which UIConfiguration holds by UICardType.
 */
abstract class CardConfiguration
