package tv.belsario.config.api.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ConfigValue
import tv.belsario.config.controller.JSONReadHelper

/**
 * A smart handoff campaign: its id ("campaignId") and whether it asks the user to sign in
 * ("authEnabled").
 */
class SmartHandoffCampaignConfig(json: JSONObject?) {
    val campaignId: ConfigValue<String> = JSONReadHelper.read(json, "campaignId", String::class.java)
    val isAuthEnabled: ConfigValue<Boolean> = JSONReadHelper.readBoolean(json, "authEnabled")
}
