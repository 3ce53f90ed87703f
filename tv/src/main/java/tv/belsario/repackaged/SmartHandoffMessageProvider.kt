/*
 * Takes the app card and image card texts from SmartHandoffDelegate and passes each one through
 * UiConfigTextEnricher. Two placeholders are replaced: the device screen type and the given
 * config's app name. Each of the four overrides fetches the parent's string, builds a fresh
 * replacement map and returns the enriched result as a String.
 */
package tv.belsario.repackaged

import android.content.Context
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.source.UiConfigTextEnricher

class SmartHandoffMessageProvider(appConfigSource: AppConfigSource?, val context: Context) :
    SmartHandoffDelegate(appConfigSource) {

    /**
     * One enricher per provider, created with the same context that is used for the screen type
     * check.
     */
    private val textEnricher = UiConfigTextEnricher(context)

    override fun getAppImageCardSubtitle(appConfig: SmartHandoffAppConfig): String {
        val imageCardSubtitle = super.getAppImageCardSubtitle(appConfig)
        return textEnricher.enrichText(imageCardSubtitle, buildReplacements(appConfig)).toString()
    }

    /**
     * Rebuilt on every call so the values follow the given appConfig. "<app_name>" becomes that
     * config's app name.
     */
    private fun buildReplacements(appConfig: SmartHandoffAppConfig): HashMap<String, String> {
        return hashMapOf(
            "<remote_device_screen_type>" to getDeviceScreenType(),
            "<app_name>" to getAppName(appConfig)
        )
    }

    /**
     * Any device that UiUtils does not report as a phone is called "tablet".
     */
    private fun getDeviceScreenType() : String {
        if (UiUtils.isPhone(context)) {
            return "phone"
        }
        return "tablet"
    }

    /**
     * This follows the same steps as the other overrides: parent text, fresh replacements, then
     * enrichment.
     */
    override fun getAppImageCardTitle(appConfig: SmartHandoffAppConfig): String {
        val imageCardTitle = super.getAppImageCardTitle(appConfig)
        return textEnricher.enrichText(imageCardTitle, buildReplacements(appConfig)).toString()
    }

    override fun getAppCardTitle(appConfig: SmartHandoffAppConfig): String {
        val cardTitle = super.getAppCardTitle(appConfig)
        return textEnricher.enrichText(
            cardTitle,
            buildReplacements(appConfig)
        ).toString()
    }

    override fun getAppCardSubtitle(appConfig: SmartHandoffAppConfig): String {
        val cardSubtitle = super.getAppCardSubtitle(appConfig)
        return textEnricher.enrichText(cardSubtitle, buildReplacements(appConfig)).toString()
    }
}
