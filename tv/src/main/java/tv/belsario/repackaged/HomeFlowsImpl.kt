/*
 * Starts a home flow from an SDK call, but only when the SDK is active and the options carry an
 * Activity context. Only CAST is acted on: it prepares the shared flow controller and launches it.
 * selectDevice runs only when no screen device is held and no connection is in progress. It
 * records the flow state and, for SELECT_DEVICE, looks up the registry device whose id matches the
 * requested home device so it can be preselected.
 */
package tv.belsario.repackaged

import android.app.Activity
import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.homeos.flows.HomeFlows
import tv.belsario.utils.Logger

class HomeFlowsImpl : HomeFlows() {

    companion object {
        private const val TAG = "HomeFlowsAndroidImpl"
    }

    override fun startFlow(flowType: HomeFlowType, flowState: HomeFlowState, options: HomeFlowOptions) {
        val viz = BelsarioContext.getInstance()
        if (!viz.isSDKActive()) {
            Logger.i(TAG, "startFlow invoked while SDK was inactive")
            return
        }
        val activity = options.context as? Activity
        if (activity == null) {
            Logger.e(TAG, "VZBSDK: startFlow - must have valid Activity context")
            return
        }
        // Every flow type other than CAST falls into the empty branch and is ignored without
        // logging.
        when (flowType) {
            HomeFlowType.CAST -> selectDevice(activity, flowState, options)
            else -> {}
        }
    }

    private fun selectDevice(activity: Activity, fstate: HomeFlowState, options: HomeFlowOptions) {
        if (CurrentDeviceHolder.getInstance().screenDevice == null &&
            !CurrentDeviceHolder.getInstance().isConnecting) {
            val chn = CardManager.getInstance().getFlowController()
            val flw = chn.workflowState
            flw.setFlowState(fstate)
            var selectedDevice: Device? = null
            if (fstate == HomeFlowState.SELECT_DEVICE) {
                selectedDevice = findDeviceEntry(options.device)
            }
            // With no registry match the flow still launches, but without a preselected device and
            // without changing the current device state.
            if (selectedDevice != null) {
                val events = flw.events
                events.setSelectionMode(DeviceSelectionEvents.DeviceSelectionMode.SpecificDeviceInstance, false)
                events.setSelectedDevice(selectedDevice)
                CurrentDeviceHolder.getInstance().changeState(CurrentDeviceModel.DeviceState.DISCONNECTED, null)
            }
            chn.launchFlow(activity)
        } else {
            Logger.e(TAG, "VZBSDK: selectDevice - device is already selected.")
        }
    }

    /**
     * Linear scan that returns the first registry device with an equal id; a null home device or
     * no match gives null.
     */
    private fun findDeviceEntry(hdev: HomeDevice?): Device? {
        if (hdev == null) {
            return null
        }
        var retVal: Device? = null
        val devices = DeviceRegistry.getInstance().getDevices()
        for (dev in devices) {
            if (dev.deviceId == hdev.deviceId) {
                retVal = dev
                break
            }
        }
        return retVal
    }
}
