package tv.belsario.repackaged

import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig

/**
 * Reads a handoff campaign's settings: its id ("" when the config names none) and whether it asks
 * the user to sign in (no, unless the config says so).
 */
class HandoffCampaignResolver private constructor() {

    fun resolveCampaignId(config: SmartHandoffCampaignConfig): String =
        config.campaignId.getValueOrDefault("")

    fun isAuthEnabled(config: SmartHandoffCampaignConfig): Boolean =
        config.isAuthEnabled.getValueOrDefault(false)

    companion object {
        private val INSTANCE = HandoffCampaignResolver()

        fun instance(): HandoffCampaignResolver = INSTANCE
    }
}
