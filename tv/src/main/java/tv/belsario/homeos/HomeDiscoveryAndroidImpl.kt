/*
 * Bridges the device cache to the common home discovery API. getDevices reads the cache's allowed
 * devices and copies each into a HomeDevice. subscribe and unsubscribe add and remove one shared
 * local broadcast receiver, which notifies discovery listeners whenever the cache-changed action
 * is broadcast. Calls should be paired, since unsubscribe removes that same receiver instance.
 */
package tv.belsario.homeos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.discovery.HomeDeviceType
import tv.belsario.homeos.discovery.HomeDiscoveryCommon
import tv.belsario.model.discovery.manager.DeviceCache

class HomeDiscoveryAndroidImpl(context: Context) : HomeDiscoveryCommon() {

    /**
     * The application context is kept so that subscribe and unsubscribe both reach the same
     * LocalBroadcastManager without holding on to the caller's context.
     */
    private val context = context.applicationContext

    // Receiver for IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED")
    private val deviceCacheReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyDiscoveryListeners()
        }
    }

    override fun getDevices(): MutableList<HomeDevice> {
        val devices = DeviceCache.getInstance().allowedDeviceList
        // Each call builds new HomeDevice objects and a new list, so the result is a snapshot that
        // later cache changes do not alter.
        return devices.map {
            HomeDevice(
                it.mBelsarioUniqueDeviceID,
                it.mFriendlyName,
                it.mModelName,
                it.mModelNumber,
                it.mManufacturer,
                HomeDeviceType.ofValue(it.deviceType.mConfigName)
            )
        }.toMutableList()
    }

    override fun subscribe() {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(deviceCacheReceiver, IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"))
    }

    override fun unsubscribe() {
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(deviceCacheReceiver)
    }

}
