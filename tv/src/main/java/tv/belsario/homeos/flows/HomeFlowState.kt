package tv.belsario.homeos.flows

/**
 * Where a flow starts: as it would by itself, or at selecting the device that HomeFlowOptions names.
 */
enum class HomeFlowState {
    DEFAULT,
    SELECT_DEVICE
}
