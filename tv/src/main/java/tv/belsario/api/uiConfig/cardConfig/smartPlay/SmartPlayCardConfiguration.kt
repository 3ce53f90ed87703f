package tv.belsario.api.uiConfig.cardConfig.smartPlay

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration

/**
 * Card configurations specific to SmartPlay.
 * Extends a base card configuration
 */
public class SmartPlayCardConfiguration : CardConfiguration()
