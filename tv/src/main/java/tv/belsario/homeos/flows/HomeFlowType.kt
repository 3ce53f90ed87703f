package tv.belsario.homeos.flows

/**
 * The flows HomeFlows can start.
 */
enum class HomeFlowType {
    CAST
}
