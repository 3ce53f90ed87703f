package tv.belsario.api.session

/**
 * Observer of handoff session changes; newState is one of the HandoffSessionState constants.
 */
interface HandoffSessionStateListener {
    /**
     * Called when handoff session state changes.
     *
     * @param newState New handoff session state (NOT_CONNECTED, CONNECTING, or CONNECTED)
     */
    fun onHandoffSessionStateChanged(@HandoffSessionState.StateDef newState: Int)
}
