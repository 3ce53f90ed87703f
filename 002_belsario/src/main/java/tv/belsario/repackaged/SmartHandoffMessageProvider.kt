package tv.belsario.repackaged

import android.content.Context
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig
import tv.belsario.sdkutils.UiUtils
import tv.belsario.ui.config.source.UiConfigTextEnricher

/**
 * Passes each text from the parent delegate through the enricher, filling the device screen type
 * and app name placeholders.
 */
class SmartHandoffMessageProvider(appConfigSource: AppConfigSource?, val context: Context) :
    SmartHandoffDelegate(appConfigSource) {

    private val textEnricher = UiConfigTextEnricher(context)

    override fun getAppIconUrl(appConfig: SmartHandoffAppConfig): String {
        val iconUrl = super.getAppIconUrl(appConfig)
        return textEnricher.enrichText(iconUrl, buildReplacements(appConfig)).toString()
    }

    /**
     * Rebuilt on every call so the values follow the given appConfig. "<app_name>" becomes that
     * config's subtitle.
     */
    private fun buildReplacements(appConfig: SmartHandoffAppConfig): HashMap<String, String> {
        return hashMapOf(
            "<remote_device_screen_type>" to getDeviceScreenType(),
            "<app_name>" to getAppSubtitle(appConfig)
        )
    }

    /**
     * Any device that ImageLoader.isPhone does not report as a phone is called "tablet".
     */
    private fun getDeviceScreenType() : String {
        if (UiUtils.isPhone(context)) {
            return "phone"
        }
        return "tablet"
    }

    override fun getAppTagline(appConfig: SmartHandoffAppConfig): String {
        val tagline = super.getAppTagline(appConfig)
        return textEnricher.enrichText(tagline, buildReplacements(appConfig)).toString()
    }

    override fun getTvPrompt(appConfig: SmartHandoffAppConfig): String {
        val tvPrompt = super.getTvPrompt(appConfig)
        return textEnricher.enrichText(
            tvPrompt,
            buildReplacements(appConfig)
        ).toString()
    }

    override fun getBigScreenPrompt(appConfig: SmartHandoffAppConfig): String {
        val bigScreenPrompt = super.getBigScreenPrompt(appConfig)
        return textEnricher.enrichText(bigScreenPrompt, buildReplacements(appConfig)).toString()
    }
}
