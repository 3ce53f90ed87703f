package tv.belsario.api.session

// Describes the status of the ad that is being played or we are navigating to.
data class AdStatus(val quartile: AdQuartile, val position: Long, val duration: Long)
