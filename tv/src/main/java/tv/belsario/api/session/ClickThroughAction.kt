/*
 * Models what a viewer can do from an ad: call a phone number, view a URL, or run a custom action
 * with JSON data.
 */
package tv.belsario.api.session

import org.json.JSONObject

/**
 * Sealed, so a when over Call, View and Custom can be exhaustive without an else branch.
 */
sealed class ClickThroughAction (
        open val title: String, open val description: String
) {
    data class Call(
            val phoneNumber: String, override val title: String,
            override val description: String
    ): ClickThroughAction(title, description)

    data class View(
            val url: String, override val title: String,
            override val description: String
    ): ClickThroughAction(title, description)

    data class Custom(
            val action: String, val customData: JSONObject, override val title: String,
            override val description: String
    ): ClickThroughAction(title, description)
}
