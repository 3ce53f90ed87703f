package tv.belsario.config.api.smartHandoff

import org.json.JSONObject
import tv.belsario.config.api.ConfigValue
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.controller.JSONReadHelper

/**
 * One app of the smart handoff settings: its names and rank, its card's texts and images ("card"),
 * its flow ("flow": "enabled", "minimumGapInDays") and the screen devices it can be handed off to
 * ("screenDevices", each like an entry of the document's own "screenDevices").
 */
class SmartHandoffAppConfig(json: JSONObject) {

    val configName: ConfigValue<String> = string(json, "configName")
    val appName: ConfigValue<String> = string(json, "appName")
    val rank: ConfigValue<Int> = JSONReadHelper.read(json, "rank", Int::class.javaObjectType)
    val cardConfig = CardConfig(json.optJSONObject("card"))
    val flowConfig = FlowConfig(json.optJSONObject("flow"))

    val handoffScreenDevices: List<ScreenDeviceConfig> = json.optJSONArray("screenDevices")?.let { devices ->
        (0 until devices.length()).map { ScreenDeviceConfig(devices.getJSONObject(it)) }
    } ?: emptyList()

    class CardConfig(json: JSONObject?) {
        val imageCardLogoUrl = string(json, "imageCardLogoUrl")
        val imageCardTitle = string(json, "imageCardTitle")
        val imageCardSubtitle = string(json, "imageCardSubtitle")
        val imageUrl = string(json, "imageUrl")
        val title = string(json, "title")
        val subtitle = string(json, "subtitle")
    }

    class FlowConfig(json: JSONObject?) {
        val minimumGapInDays: ConfigValue<Int> = JSONReadHelper.read(json, "minimumGapInDays", Int::class.javaObjectType)
        val isEnabled: ConfigValue<Boolean> = JSONReadHelper.readBoolean(json, "enabled")
    }
}

private fun string(json: JSONObject?, key: String): ConfigValue<String> =
    JSONReadHelper.read(json, key, String::class.java)
