/*
 * Starts Home UI flows on Android, and acts only on the cast flow type. startFlow first requires
 * an active SDK and an Activity in the options, and hands cast requests to handleCastFlow.
 * handleCastFlow sets the workflow's starting state and opens the cast icon flow, unless a screen
 * device is already connected or connecting. For SELECT_DEVICE with a device found in the cache,
 * automatic selection is pinned to that instance and the current device is reset to DISCONNECTED
 * before the flow opens.
 */
package tv.belsario.homeos

import android.app.Activity

import tv.belsario.api.BelsarioContext
import tv.belsario.homeos.discovery.HomeDevice
import tv.belsario.homeos.flows.HomeFlowOptions
import tv.belsario.homeos.flows.HomeFlowState
import tv.belsario.homeos.flows.HomeFlowType
import tv.belsario.homeos.flows.HomeFlows
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState
import tv.belsario.utils.Logger

class HomeFlowsAndroidImpl : HomeFlows() {

    companion object {
        const val LOG_TAG = "HomeFlowsAndroidImpl"
    }

    override fun startFlow(type: HomeFlowType, state: HomeFlowState, options: HomeFlowOptions) {
        if (!BelsarioContext.getInstance().isSDKActive) {
            Logger.i(LOG_TAG, "startFlow invoked while SDK was inactive")
            return;
        }

        // A context that is not an Activity, including null, ends the call with an error log,
        // because castIcon is given this Activity.
        val androidContext: Activity = options.context as? Activity ?: run {
            Logger.e(LOG_TAG, "VZBSDK: startFlow - must have valid Activity context")
            return;
        }

        // Route to relevant handler based on flow type
        when (type) {
            HomeFlowType.CAST -> handleCastFlow(androidContext, state, options)
            else -> {
                // Do nothing
            }
        }
    }

    private fun handleCastFlow(androidContext: Activity, state: HomeFlowState, options: HomeFlowOptions) {
        // Do not trigger selectDevice process if the selected device is status CONNECTING or CONNECTED...
        val connectedScreenDevice = CurrentDeviceModelFactory.getInstance().connectedScreenDevice
        // A connected screen device and a device still connecting both block the flow. Only when
        // neither holds is the workflow state changed.
        if (connectedScreenDevice == null && !CurrentDeviceModelFactory.getInstance().isSelectedDeviceConnecting) {
            // Fetch entry point manager
            val entryPointManager = BelsarioUi.getWorkflowManager().entryPointManager

            // Fetch workflow state
            val workflowState = entryPointManager.workflowState

            // Set the starting state of the UI workflow
            workflowState.setStartingState(state)

            if (state == HomeFlowState.SELECT_DEVICE) {
                // When options.device is null, or its ID matches no allowed device, this block is
                // skipped and the flow starts without a pinned device.
                homeDeviceToDeviceInstance(options.device)?.let {
                    val automaticDeviceSelectionState: AutomaticDeviceSelectionState = workflowState.automaticDeviceSelectionState
                    automaticDeviceSelectionState.setPolicy(AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false)
                    automaticDeviceSelectionState.setPolicyDeviceInstance(it)

                    // After the policy points at the chosen instance, the current device model is
                    // cleared to DISCONNECTED with no device.
                    CurrentDeviceModelFactory.getInstance().setStateAndDevice(CurrentDeviceModel.DeviceState.DISCONNECTED, null)
                }
            }

            // Start the cast icon flow
            entryPointManager.castIcon(androidContext)
        } else {
            Logger.e(LOG_TAG, "VZBSDK: selectDevice - device is already selected.")
        }
    }

    private fun homeDeviceToDeviceInstance(homeDevice: HomeDevice?): DeviceInstance? {
        if (homeDevice == null) return null

        val deviceList = DeviceCache.getInstance().allowedDeviceList
        // Only the allowed list is searched, matching on the unique device ID, and the first match
        // is returned. No match gives null.
        return deviceList.find { it.mBelsarioUniqueDeviceID == homeDevice.deviceId }
    }

}
