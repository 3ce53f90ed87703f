package tv.belsario.api.session

import org.json.JSONObject

/**
 * An app event received from the screen during a session: its name and its data, if any.
 */
data class BelsarioEvent(val name: String, val data: JSONObject?)

/**
 * The name EventHandler gives a session event.
 */
typealias SessionEvent = BelsarioEvent
