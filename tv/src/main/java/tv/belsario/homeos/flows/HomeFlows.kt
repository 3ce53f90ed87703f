package tv.belsario.homeos.flows

/**
 * Starts the SDK's flows for a home screen.
 */
abstract class HomeFlows {
    abstract fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions)
}
