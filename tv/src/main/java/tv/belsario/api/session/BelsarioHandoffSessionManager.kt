/*
 * Tracks the handoff session as one of three integer states, driven by two local broadcasts that
 * are registered when the manager is constructed. Device-state broadcasts are mapped through
 * StateMapper and applied through transitionTo. Found-device-list broadcasts force NOT_CONNECTED
 * when the selected device is missing or no longer found. transitionTo is the only place the state
 * changes: it builds a BelsarioHandoffSession on CONNECTED, tears the session down for any other
 * state, then notifies every listener. Callers read the state through getSessionState and
 * isConnected, and currentSession exposes the session only while connected.
 */
package tv.belsario.api.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.concurrent.CopyOnWriteArraySet

import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.repackaged.SmartHandoffDevice as HandoffDevice
import tv.belsario.repackaged.HandoffTypes.HandoffDeviceState
import tv.belsario.repackaged.StateMapper
import tv.belsario.utils.Logger

/**
 * Manages handoff session lifecycle for this app. The SDK
 * handles all connection logic automatically -- apps observe
 * and react to state changes.
 *
 * Inside device-specific callbacks (e.g. onHandoffSessionStateChanged),
 * getCurrentSession() is always non-null when state is CONNECTED
 * and null otherwise.
 *
 * Use addSessionStateListener() inside a lifecycle-aware component
 * and remove it when done. The SDK transitions to CONNECTING
 * automatically when appropriate.
 *
 */
class BelsarioHandoffSessionManager(context: Context) {

    @HandoffSessionState.StateDef
    private var sessionState: Int = HandoffSessionState.NOT_CONNECTED

    private var session: BelsarioHandoffSession? = null

    /**
     * The copy-on-write set lets a listener add or remove listeners during notification without a
     * ConcurrentModificationException, because iteration runs over a snapshot.
     */
    private val listeners =
        CopyOnWriteArraySet<HandoffSessionStateListener>()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent or a missing extra both yield -1.
            val rawState = intent?.getIntExtra(
                "tv.belsario.EXTRA.HANDOFF_DEVICE_STATE", -1) ?: -1
            // Any value that matches no HandoffDeviceState, including -1, falls back to
            // DISCONNECTED.
            val deviceState = stateForValue(rawState)
            Logger.v(TAG, "Handoff device state changed: ${deviceState.name}")
            val newState = StateMapper.map(deviceState)
            // Repeated broadcasts of the same mapped state are dropped, so listeners are not
            // notified twice and an existing session is not rebuilt.
            if (newState != sessionState) {
                transitionTo(newState)
            }
        }
    }

    private val deviceListReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // This only matters while a session is being set up or is live; in NOT_CONNECTED there
            // is nothing to drop.
            if (!isConnecting && !isConnected) return
            val device = CurrentDeviceModelFactory.getInstance().selectedDevice
            if (device !is HandoffDevice) {
                Logger.w(TAG,
                    "Found device list changed \u2014 no " +
                    "valid handoff device selected, " +
                    "transitioning to NotConnected")
                transitionTo(HandoffSessionState.NOT_CONNECTED)
                return
            }
            // The session survives as long as the selected device is still among the found devices
            for (candidate in DeviceCache.getInstance().foundDeviceList) {
                if (device.matches(candidate)) {
                    return
                }
            }
            // This is reached only when no found device matched the selected one.
            Logger.w(TAG,
                "Handoff device went offline \u2014 " +
                "transitioning to NotConnected")
            transitionTo(HandoffSessionState.NOT_CONNECTED)
        }
    }

    init {
        registerReceivers(context)
    }

    private fun noOp() {}

    private fun registerReceivers(context: Context) {
        val lbm = LocalBroadcastManager.getInstance(context)
        lbm.registerReceiver(
            stateReceiver,
            IntentFilter(
                "tv.belsario.action.HANDOFF_SELECTED_DEVICE_STATE_CHANGED"))
        lbm.registerReceiver(
            deviceListReceiver,
            IntentFilter(
                "tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"))
    }

    private fun transitionTo(
        @HandoffSessionState.StateDef newState: Int
    ) {
        // If CONNECTED arrives without a HandoffDevice, the method returns before the state is
        // assigned, so the state and the listeners stay unchanged.
        if (newState == HandoffSessionState.CONNECTED) {
            val device = CurrentDeviceModelFactory.getInstance()
                .connectedScreenDevice
            if (device !is HandoffDevice) {
                Logger.w(TAG,
                    "Transitioning to Connected but " +
                    "no valid device available" +
                    " \u2014 ignoring")
                return
            }
            session = BelsarioHandoffSession(device)
        } else {
            // CONNECTING also tears down any session, so a session exists only while the state is
            // CONNECTED.
            tearDownSession()
        }
        // sessionState is logged before it is reassigned, so the log shows old -> new, for example
        // "Connecting -> Connected".
        Logger.v(TAG,
            "Handoff session state: " +
            "${HandoffSessionState.toDisplayString(sessionState)}" +
            " -> " +
            "${HandoffSessionState.toDisplayString(newState)}")
        sessionState = newState
        // Listeners are notified only after both the session and sessionState are updated, so a
        // listener that reads currentSession on CONNECTED gets the new session.
        for (listener in listeners) {
            listener.onHandoffSessionStateChanged(sessionState)
        }
    }

    private fun tearDownSession() {
        session?.tearDown()
        session = null
    }

    private fun stateForValue(value: Int): HandoffDeviceState {
        for (s in HandoffDeviceState.values()) {
            if (s.value() == value) return s
        }
        return HandoffDeviceState.DISCONNECTED
    }

    /**
     * This is filtered by state as well as by the session field, so callers see null unless the
     * state is CONNECTED.
     */
    val currentSession: BelsarioHandoffSession?
        get() = if (isConnected) session else null

    @Suppress("unused")
    @HandoffSessionState.StateDef
    fun getSessionState(): Int = sessionState

    @Suppress("unused")
    fun addSessionStateListener(
        listener: HandoffSessionStateListener
    ) {
        listeners.add(listener)
        // The new listener is called back at once with the current state, so it never has to poll.
        // Adding the same listener again is ignored by the set, but the listener is still called
        // back.
        listener.onHandoffSessionStateChanged(sessionState)
    }

    @Suppress("unused")
    fun removeSessionStateListener(
        listener: HandoffSessionStateListener
    ) {
        listeners.remove(listener)
    }

    @Suppress("unused")
    val isConnecting: Boolean
        get() = sessionState == HandoffSessionState.CONNECTING

    val isConnected: Boolean
        get() = sessionState == HandoffSessionState.CONNECTED

    companion object {
        private const val TAG =
            "VZBSDK_HandoffSessionManager"
    }
}
