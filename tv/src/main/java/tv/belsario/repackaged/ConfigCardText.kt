/*
 * Supplies card texts for the cast introduction card and three smart install cards from the UI
 * configuration held by CardManager, with one card type per group of getters. Each getter looks up
 * its card's configuration on every call, casts it with as? to the expected configuration class
 * and reads one field. If the configuration is missing, is of another class, or has a null field,
 * the getter asks the wrapped fallback for the same text instead. Nothing is cached, so a changed
 * configuration shows on the next call.
 */
package tv.belsario.repackaged

import tv.belsario.api.uiConfig.cardConfig.UICardType
import tv.belsario.api.uiConfig.cardConfig.smartHelp.CastIntroductionCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.GuidedSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.MultiDeviceSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.SmartInstallCardConfiguration

/**
 * [CardText] decorator that takes card titles, subtitles and confirm action labels
 * from the configured card configurations, falling back to [fallback] when the
 * matching configuration does not provide a value.
 */
class ConfigCardText(private val fallback: CardText) : CardTextDecorator(fallback) {

    /**
     * The configured title is returned as it is whenever it is non-null, so an empty string from
     * the configuration still wins over the fallback; only null falls through.
     */
    override fun getCardCastIntroductionTitle(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.CAST_INTRODUCTION
        ) as? CastIntroductionCardConfiguration
        return config?.title ?: fallback.getCardCastIntroductionTitle()
    }

    /**
     * A configuration stored under CAST_INTRODUCTION that is not a
     * CastIntroductionCardConfiguration casts to null, so this returns the fallback subtitle.
     */
    override fun getCardCastIntroductionSubtitle(): CharSequence {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.CAST_INTRODUCTION
        ) as? CastIntroductionCardConfiguration
        return config?.subtitle ?: fallback.getCardCastIntroductionSubtitle()
    }

    override fun getCardCastIntroductionConfirmActionLabel(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.CAST_INTRODUCTION
        ) as? CastIntroductionCardConfiguration
        // ctaText supplies the confirm action label, and a null ctaText falls back on its own, so
        // one card can mix configured and fallback texts.
        return config?.ctaText ?: fallback.getCardCastIntroductionConfirmActionLabel()
    }

    override fun getCardSmartInstallTitle(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.SMART_INSTALL
        ) as? SmartInstallCardConfiguration
        return config?.title ?: fallback.getCardSmartInstallTitle()
    }

    override fun getCardSmartInstallSubtitle(): CharSequence {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.SMART_INSTALL
        ) as? SmartInstallCardConfiguration
        return config?.subtitle ?: fallback.getCardSmartInstallSubtitle()
    }

    override fun getCardSmartInstallConfirmActionLabel(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.SMART_INSTALL
        ) as? SmartInstallCardConfiguration
        return config?.ctaText ?: fallback.getCardSmartInstallConfirmActionLabel()
    }

    /**
     * GUIDED_SMART_INSTALL is read through its own configuration class, so values set on the plain
     * SMART_INSTALL card do not carry over here.
     */
    override fun getCardSmartInstallGuidedTitle(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.GUIDED_SMART_INSTALL
        ) as? GuidedSmartInstallCardConfiguration
        return config?.title ?: fallback.getCardSmartInstallGuidedTitle()
    }

    override fun getCardSmartInstallGuidedSubtitle(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.GUIDED_SMART_INSTALL
        ) as? GuidedSmartInstallCardConfiguration
        return config?.subtitle ?: fallback.getCardSmartInstallGuidedSubtitle()
    }

    override fun getCardSmartInstallGuidedConfirmActionLabel(): String {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.GUIDED_SMART_INSTALL
        ) as? GuidedSmartInstallCardConfiguration
        return config?.ctaText ?: fallback.getCardSmartInstallGuidedConfirmActionLabel()
    }

    /**
     * The multi-device title and subtitle are CharSequence, and this class overrides no confirm
     * action label for this card.
     */
    override fun getCardSmartInstallMultiDeviceTitle(): CharSequence {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.MULTI_DEVICE_SMART_INSTALL
        ) as? MultiDeviceSmartInstallCardConfiguration
        return config?.title ?: fallback.getCardSmartInstallMultiDeviceTitle()
    }

    override fun getCardSmartInstallMultiDeviceSubtitle(): CharSequence {
        val config = CardManager.getUIConfiguration().getConfiguration(
            UICardType.MULTI_DEVICE_SMART_INSTALL
        ) as? MultiDeviceSmartInstallCardConfiguration
        return config?.subtitle ?: fallback.getCardSmartInstallMultiDeviceSubtitle()
    }
}
