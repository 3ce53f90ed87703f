package tv.belsario.api.session

/**
 * The handler of session events that BelsarioEventManager calls: EventHandler under the name the
 * event manager and plugins use.
 */
typealias BelsarioEventHandler = EventHandler
