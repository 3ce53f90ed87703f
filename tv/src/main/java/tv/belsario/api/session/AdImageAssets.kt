package tv.belsario.api.session

/**
 * Consolidated image assets that can be consumed by different ad formats
 */
data class AdImageAssets(
        val banner: String,
        val fullscreen: String,
        val thumbnail: String,
        val companionAds: Map<AdImageSize, String>? = emptyMap() // Contains all the assets for the companion ads.
)
