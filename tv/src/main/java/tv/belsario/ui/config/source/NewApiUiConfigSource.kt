/*
 * Overrides the card texts of a UI config source with values from the global UI configuration, and
 * delegates to a wrapped fallback source otherwise. Every getter follows the same path: fetch the
 * configuration for one card type, check that it is that card's configuration class, and return
 * its field when non-null. A missing configuration, a different configuration class or a null
 * field each lead to the fallback's value. The configuration is looked up on every call with no
 * caching here, so a change to it applies from the next call on.
 */
package tv.belsario.ui.config.source

import tv.belsario.api.uiConfig.cardConfig.CardConfiguration
import tv.belsario.api.uiConfig.cardConfig.UICardType
import tv.belsario.api.uiConfig.cardConfig.smartHelp.CastIntroductionCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.GuidedSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.MultiDeviceSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.SmartInstallCardConfiguration
import tv.belsario.ui.BelsarioUi

/**
 * The fallback is used by the getters here and is also passed to the superclass constructor.
 */
class NewApiUiConfigSource(private val fallback: UiConfigSource) : AbstractUiConfigSource(fallback) {
    /**
     * Example: a CastIntroductionCardConfiguration with title Cast now returns Cast now. A null
     * title, or no CAST_INTRODUCTION entry, returns the fallback's title.
     */
    override fun getCardCastIntroductionTitle(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)
        if (config != null) {
            val text: String? = if (config is CastIntroductionCardConfiguration) {
                if (config.title != null) config.title else fallback.getCardCastIntroductionTitle()
            } else {
                fallback.getCardCastIntroductionTitle()
            }
            if (text != null) return text
        }
        return fallback.getCardCastIntroductionTitle()
    }

    /**
     * The subtitle is typed CharSequence, so a configured value is returned as given, without
     * conversion to String.
     */
    override fun getCardCastIntroductionSubtitle(): CharSequence {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)
        if (config != null) {
            val text: CharSequence? = if (config is CastIntroductionCardConfiguration) {
                if (config.subtitle != null) config.subtitle else fallback.getCardCastIntroductionSubtitle()
            } else {
                fallback.getCardCastIntroductionSubtitle()
            }
            if (text != null) return text
        }
        return fallback.getCardCastIntroductionSubtitle()
    }

    /**
     * If the CAST_INTRODUCTION entry is an instance of some other configuration class, the is
     * check fails and the fallback label is used.
     */
    override fun getCardCastIntroductionConfirmActionLabel(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.CAST_INTRODUCTION)
        if (config != null) {
            val text: String? = if (config is CastIntroductionCardConfiguration) {
                if (config.ctaText != null) config.ctaText else fallback.getCardCastIntroductionConfirmActionLabel()
            } else {
                fallback.getCardCastIntroductionConfirmActionLabel()
            }
            if (text != null) return text
        }
        return fallback.getCardCastIntroductionConfirmActionLabel()
    }

    /**
     * Reads the SMART_INSTALL entry, and only an instance of SmartInstallCardConfiguration
     * qualifies.
     */
    override fun getCardSmartInstallTitle(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.SMART_INSTALL)
        if (config != null) {
            val text: String? = if (config is SmartInstallCardConfiguration) {
                if (config.title != null) config.title else fallback.getCardSmartInstallTitle()
            } else {
                fallback.getCardSmartInstallTitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallTitle()
    }

    /**
     * The configuration is fetched again rather than shared with the title getter. If it changes
     * between calls, the title and subtitle can come from different lookups.
     */
    override fun getCardSmartInstallSubtitle(): CharSequence {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.SMART_INSTALL)
        if (config != null) {
            val text: CharSequence? = if (config is SmartInstallCardConfiguration) {
                if (config.subtitle != null) config.subtitle else fallback.getCardSmartInstallSubtitle()
            } else {
                fallback.getCardSmartInstallSubtitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallSubtitle()
    }

    /**
     * Only null triggers the fallback. An empty ctaText on a matching configuration is non-null
     * and is returned as is.
     */
    override fun getCardSmartInstallConfirmActionLabel(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.SMART_INSTALL)
        if (config != null) {
            val text: String? = if (config is SmartInstallCardConfiguration) {
                if (config.ctaText != null) config.ctaText else fallback.getCardSmartInstallConfirmActionLabel()
            } else {
                fallback.getCardSmartInstallConfirmActionLabel()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallConfirmActionLabel()
    }

    /**
     * Reads GUIDED_SMART_INSTALL and requires a GuidedSmartInstallCardConfiguration. Example: with
     * no entry registered for that type, the fallback's guided title is returned.
     */
    override fun getCardSmartInstallGuidedTitle(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)
        if (config != null) {
            val text: String? = if (config is GuidedSmartInstallCardConfiguration) {
                if (config.title != null) config.title else fallback.getCardSmartInstallGuidedTitle()
            } else {
                fallback.getCardSmartInstallGuidedTitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallGuidedTitle()
    }

    /**
     * Unlike the other subtitle getters, this one returns String rather than CharSequence.
     */
    override fun getCardSmartInstallGuidedSubtitle(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)
        if (config != null) {
            val text: String? = if (config is GuidedSmartInstallCardConfiguration) {
                if (config.subtitle != null) config.subtitle else fallback.getCardSmartInstallGuidedSubtitle()
            } else {
                fallback.getCardSmartInstallGuidedSubtitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallGuidedSubtitle()
    }

    /**
     * The last fallback call is reached only when there is no configuration or the chosen text is
     * null. In the other cases the fallback is consulted at most once.
     */
    override fun getCardSmartInstallGuidedConfirmActionLabel(): String {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.GUIDED_SMART_INSTALL)
        if (config != null) {
            val text: String? = if (config is GuidedSmartInstallCardConfiguration) {
                if (config.ctaText != null) config.ctaText else fallback.getCardSmartInstallGuidedConfirmActionLabel()
            } else {
                fallback.getCardSmartInstallGuidedConfirmActionLabel()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallGuidedConfirmActionLabel()
    }

    /**
     * This title is a CharSequence, while the other card titles here are String.
     */
    override fun getCardSmartInstallMultiDeviceTitle(): CharSequence {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)
        if (config != null) {
            val text: CharSequence? = if (config is MultiDeviceSmartInstallCardConfiguration) {
                if (config.title != null) config.title else fallback.getCardSmartInstallMultiDeviceTitle()
            } else {
                fallback.getCardSmartInstallMultiDeviceTitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallMultiDeviceTitle()
    }

    /**
     * Uses the same MULTI_DEVICE_SMART_INSTALL lookup as the title above. This class overrides no
     * confirm label for this card type.
     */
    override fun getCardSmartInstallMultiDeviceSubtitle(): CharSequence {
        val config: CardConfiguration? = BelsarioUi.getUIConfiguration().getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)
        if (config != null) {
            val text: CharSequence? = if (config is MultiDeviceSmartInstallCardConfiguration) {
                if (config.subtitle != null) config.subtitle else fallback.getCardSmartInstallMultiDeviceSubtitle()
            } else {
                fallback.getCardSmartInstallMultiDeviceSubtitle()
            }
            if (text != null) return text
        }
        return fallback.getCardSmartInstallMultiDeviceSubtitle()
    }
}
