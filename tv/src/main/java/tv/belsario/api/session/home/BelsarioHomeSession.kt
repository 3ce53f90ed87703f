/*
 * Holds a home session's messaging client, which stays null until something assigns it.
 */
package tv.belsario.api.session.home

import tv.belsario.api.session.common.BelsarioMessagingClient

class BelsarioHomeSession {

  var messagingClient: BelsarioMessagingClient? = null
}
