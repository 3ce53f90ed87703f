package tv.belsario.api.session

/**
 * Observer of the cast session; newState is 1 (no devices available), 2 (not connected),
 * 3 (connecting) or 4 (connected).
 */
interface SessionStateListener {
    fun onSessionStateChanged(newState: Int)
}
