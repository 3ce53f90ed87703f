/*
 * Extends the card configuration with optional instruction lines, help text and help URL, all null
 * until set.
 */
package tv.belsario.api.uiConfig.cardConfig

class NoDevicesCardConfiguration : CardConfiguration() {

    var instructions: List<String>? = null

    var helpText: String? = null

    var helpUrl: String? = null

}
