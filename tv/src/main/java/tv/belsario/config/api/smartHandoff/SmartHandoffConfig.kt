package tv.belsario.config.api.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ConfigValue
import tv.belsario.config.controller.JSONReadHelper

/**
 * The smart handoff settings of the config document (its "smartHandoff" object): "flow" turns the
 * flow on ("enabled") and spaces its cards ("minimumGapInHours"); "apps" lists the apps that a
 * handoff can go to.
 */
class SmartHandoffConfig(json: JSONObject?) {

    val flowConfig = FlowConfig(json?.optJSONObject("flow"))

    val appConfigs: List<SmartHandoffAppConfig> = json?.optJSONArray("apps")?.let { apps ->
        (0 until apps.length()).map { SmartHandoffAppConfig(apps.getJSONObject(it)) }
    } ?: emptyList()

    class FlowConfig(json: JSONObject?) {
        val isEnabled: ConfigValue<Boolean> = JSONReadHelper.readBoolean(json, "enabled")
        val minimumGapInHours: ConfigValue<Int> = JSONReadHelper.read(json, "minimumGapInHours", Int::class.javaObjectType)
    }
}
