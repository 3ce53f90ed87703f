package tv.belsario.homeos.discovery

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Lists the devices found at home and tells its listeners when that list may have changed. An
 * implementation follows its source between subscribe() and unsubscribe().
 */
abstract class HomeDiscoveryCommon {

    fun interface DiscoveryListener {
        fun onDevicesChanged()
    }

    private val listeners = CopyOnWriteArraySet<DiscoveryListener>()

    abstract fun getDevices(): List<HomeDevice>

    abstract fun subscribe()

    abstract fun unsubscribe()

    fun addDiscoveryListener(listener: DiscoveryListener) {
        listeners.add(listener)
    }

    fun removeDiscoveryListener(listener: DiscoveryListener) {
        listeners.remove(listener)
    }

    protected fun notifyDiscoveryListeners() {
        for (listener in listeners) {
            listener.onDevicesChanged()
        }
    }
}
