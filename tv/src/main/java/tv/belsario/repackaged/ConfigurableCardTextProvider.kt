/*
 * Each overridden text property looks up one UI card configuration by card type in
 * AnalyticsLogger.uiConfig. It casts that configuration to the matching configuration class and
 * returns the field when it is present. A missing configuration, a configuration of another class
 * or a null field all give the same value that the wrapped DefaultCardTextProvider gives. The
 * lookup runs on every read with no caching, so a changed configuration shows on the next access.
 * The only state the class keeps is the fallback, which is also handed to the CardTextProvider
 * base.
 */
package tv.belsario.repackaged

import tv.belsario.api.uiConfig.cardConfig.UICardType
import tv.belsario.api.uiConfig.cardConfig.smartHelp.CastIntroductionCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.GuidedSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.MultiDeviceSmartInstallCardConfiguration
import tv.belsario.api.uiConfig.cardConfig.smartHelp.SmartInstallCardConfiguration

/**
 * A text provider that reads text content from the UI card configuration.
 * Falls back to the default text provider when no configured text is available.
 */
class ConfigurableCardTextProvider(
    private val fallback: DefaultCardTextProvider
) : CardTextProvider(fallback) {

    /**
     * Reads the CAST_INTRODUCTION configuration afresh on each access. For example, a
     * CastIntroductionCardConfiguration whose title is null still yields the fallback title.
     */
    override val castIntroductionTitle: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.CAST_INTRODUCTION)
            if (config != null) {
                // The safe cast gives null when the stored configuration is of another class, so a
                // mismatched card type drops to the fallback instead of throwing.
                val title = (config as? CastIntroductionCardConfiguration)?.title
                if (title != null) return title
            }
            return fallback.castIntroductionTitle
        }

    /**
     * The property is typed as CharSequence, so a configured subtitle is returned as it is,
     * without conversion to String.
     */
    override val castIntroductionSubtitle: CharSequence
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.CAST_INTRODUCTION)
            if (config != null) {
                val subtitle = (config as? CastIntroductionCardConfiguration)?.subtitle
                if (subtitle != null) return subtitle
            }
            return fallback.castIntroductionSubtitle
        }

    override val castIntroductionCtaText: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.CAST_INTRODUCTION)
            if (config != null) {
                val ctaText = (config as? CastIntroductionCardConfiguration)?.ctaText
                if (ctaText != null) return ctaText
            }
            return fallback.castIntroductionCtaText
        }

    /**
     * The smart install getters follow the same pattern, keyed by SMART_INSTALL. Each getter
     * queries the configuration on its own, so if the configuration changes between reads, the
     * title, subtitle and CTA can come from different snapshots.
     */
    override val smartInstallTitle: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.SMART_INSTALL)
            if (config != null) {
                val title = (config as? SmartInstallCardConfiguration)?.title
                if (title != null) return title
            }
            return fallback.smartInstallTitle
        }

    override val smartInstallSubtitle: CharSequence
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.SMART_INSTALL)
            if (config != null) {
                val subtitle = (config as? SmartInstallCardConfiguration)?.subtitle
                if (subtitle != null) return subtitle
            }
            return fallback.smartInstallSubtitle
        }

    override val smartInstallCtaText: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.SMART_INSTALL)
            if (config != null) {
                val ctaText = (config as? SmartInstallCardConfiguration)?.ctaText
                if (ctaText != null) return ctaText
            }
            return fallback.smartInstallCtaText
        }

    override val guidedSmartInstallTitle: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.GUIDED_SMART_INSTALL)
            if (config != null) {
                val title = (config as? GuidedSmartInstallCardConfiguration)?.title
                if (title != null) return title
            }
            return fallback.guidedSmartInstallTitle
        }

    /**
     * Unlike the other subtitles this one is a String, so the configured guided subtitle must be a
     * String to be returned.
     */
    override val guidedSmartInstallSubtitle: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.GUIDED_SMART_INSTALL)
            if (config != null) {
                val subtitle = (config as? GuidedSmartInstallCardConfiguration)?.subtitle
                if (subtitle != null) return subtitle
            }
            return fallback.guidedSmartInstallSubtitle
        }

    override val guidedSmartInstallCtaText: String
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.GUIDED_SMART_INSTALL)
            if (config != null) {
                val ctaText = (config as? GuidedSmartInstallCardConfiguration)?.ctaText
                if (ctaText != null) return ctaText
            }
            return fallback.guidedSmartInstallCtaText
        }

    /**
     * Only a title and a subtitle are overridden for the multi-device card, both as CharSequence;
     * this class overrides no CTA getter for it.
     */
    override val multiDeviceSmartInstallTitle: CharSequence
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)
            if (config != null) {
                val title = (config as? MultiDeviceSmartInstallCardConfiguration)?.title
                if (title != null) return title
            }
            return fallback.multiDeviceSmartInstallTitle
        }

    override val multiDeviceSmartInstallSubtitle: CharSequence
        get() {
            val config = AnalyticsLogger.uiConfig.getConfiguration(UICardType.MULTI_DEVICE_SMART_INSTALL)
            if (config != null) {
                val subtitle = (config as? MultiDeviceSmartInstallCardConfiguration)?.subtitle
                if (subtitle != null) return subtitle
            }
            return fallback.multiDeviceSmartInstallSubtitle
        }
}
