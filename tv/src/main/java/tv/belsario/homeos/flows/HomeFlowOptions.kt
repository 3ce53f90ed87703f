package tv.belsario.homeos.flows

import tv.belsario.homeos.discovery.HomeDevice

/**
 * What a flow starts with: the host's Activity, and the device to select, if any.
 */
class HomeFlowOptions(
    val context: Any?,
    val device: HomeDevice? = null
)
