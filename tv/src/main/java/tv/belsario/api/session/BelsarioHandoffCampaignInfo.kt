package tv.belsario.api.session

import tv.belsario.config.api.smartHandoff.SmartHandoffCampaignConfig
import tv.belsario.repackaged.HandoffCampaignResolver

/**
 * Campaign information for the current handoff device. Never null.
 * Provides the campaign ID and auth status for the connected
 * Smart Handoff campaign.
 */
class BelsarioHandoffCampaignInfo(config: SmartHandoffCampaignConfig) {

    /** The campaign ID for this handoff session. */
    val campaignId: String

    /** Whether authentication is enabled for this campaign. */
    val isAuthEnabled: Boolean

    /**
     * Both fields are resolved once, from the same config, at construction, so later reads never
     * re-query the resolver.
     */
    init {
        val resolver =
            HandoffCampaignResolver.instance()
        campaignId = resolver.resolveCampaignId(config)
        isAuthEnabled = resolver.isAuthEnabled(config)
    }
}
