/*
 * Maps each entry of DeviceRegistry's allowed list into a HomeDevice for the shared discovery
 * layer, and turns each matching local broadcast into a listener notification so that consumers
 * read devices again. The list itself is never stored here, so every read reflects the registry's
 * current contents. subscribe must run before any change is forwarded, and unsubscribe detaches
 * the same receiver instance.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.homeos.discovery.HomeDiscoveryCommon

/**
 * Home discovery backed by the allowed device list of [DeviceRegistry].
 *
 * Listens for the device-cache-changed broadcast and forwards it to the
 * discovery listeners.
 */
class CachedDeviceDiscovery(context: Context) : HomeDiscoveryCommon() {

    // Application context used for the local broadcast registration.
    private val appContext: Context = context.applicationContext

    /**
     * The intent is ignored: its arrival is the only signal, and listeners fetch fresh data
     * through devices.
     */
    private val cacheReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyDiscoveryListeners()
        }
    }

    /**
     * The list is rebuilt on every access, and each device type is converted through its config
     * name by HomeDeviceType.ofValue.
     */
    override val devices: List<HomeDevice>
        get() = DeviceRegistry.getInstance().getAllowedDeviceList()
            .map { d ->
                HomeDevice(
                    d.mBelsarioUniqueDeviceID,
                    d.mFriendlyName,
                    d.mModelName,
                    d.mModelNumber,
                    d.mManufacturer,
                    HomeDeviceType.ofValue(d.getDeviceType().mConfigName)
                )
            }
            .toMutableList()

    /**
     * Only broadcasts sent through LocalBroadcastManager inside this process with this exact
     * action reach the receiver.
     */
    override fun subscribe() {
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
            cacheReceiver,
            IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
        )
    }

    override fun unsubscribe() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(cacheReceiver)
    }
}
