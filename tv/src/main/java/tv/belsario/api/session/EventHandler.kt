package tv.belsario.api.session

/**
 * EventHandler is the general purpose receiver of events during the cast session lifecycle.
 */
interface EventHandler {
    /**
     * Single callback for every kind of session event.
     */
    fun onEvent(event: SessionEvent)
}
