/*
 * Bundles an ad's identity, text, web page, image assets and click-through actions.
 */
package tv.belsario.api.session

data class AdInfo(
        val id: String,
        val title: String,
        val description: String,
        val fullScreenAdWebPage: String,
        val images: AdImageAssets,
        val clickThroughActions: List<ClickThroughAction>
)
