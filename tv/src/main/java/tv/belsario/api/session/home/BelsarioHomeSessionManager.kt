/*
 * Keeps a numeric session state that starts at 1 and a nullable home session, alongside methods to
 * register listeners and to start and stop the session.
 */
package tv.belsario.api.session.home

import tv.belsario.api.session.SessionStateListener

class BelsarioHomeSessionManager {

  var sessionState: Int = 1

  var session: BelsarioHomeSession? = null

  fun addSessionStateListener(listener: SessionStateListener) {

  }

  fun removeSessionStateListener(listener: SessionStateListener) {

  }

  fun startSession() {

  }

  fun stopSession() {

  }
}
