package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.Fragment

import tv.belsario.api.BelsarioStatus
import tv.belsario.config.api.ConfigManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class SmartHandoffState(val parentStateManager: StateManager) : BaseCardFragment(parentStateManager), TrackListeners.TrackListener {
    override fun start(stateManager: StateManager?): Boolean {

        // If the base state refuses to start, no check is run and the caller gets false.
        if (!super.start(stateManager)) {
            return false
        }

        SmartHandoffRunner().runCheck(SmartHandoffChecker(), object : ICommandCallback<Boolean?> {
            // The Boolean result is ignored; any success, including false or null, activates the
            // session.
            override fun onSuccess(aBoolean: Boolean?) {
                // Activation shows a card, so it is posted to the UI thread; the failure branch
                // runs on whichever thread delivers the callback.
                AsyncManager.runOnUI {
                    activateSession()
                }
            }

            override fun onFailure(e: BelsarioError?) {
                // The state finishes before the fallback is told to play on phone with status 1.
                onFinish()

                val currentFallbackData: WorkflowState? =
                    CardManager.getWorkflowManager().getCurrentWorkflowState()
                // If there is no current workflow state, fallback request or callback, nothing is
                // played.
                currentFallbackData?.getFallbackRequest()?.callback?.doPlayOnPhone(BelsarioStatus(1))
            }
        })

        return true
    }

    override fun registerReceivers() {
        super.registerReceivers()

        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Logger.d(logTag, "INTENT_DEVICE_CACHE_FOUND_DEVICES_CHANGED_EVENT received")
                // Device-cache updates are pushed to the card only in active mode, and only when
                // the session implements TracksListener; otherwise they are dropped.
                if (ConfigManager.getInstance().isActiveMode) {
                    val devices = SmartHandoffDeviceManager.getInstance().createVirtualDevices()
                    (deviceSession as? TrackListeners.TracksListener)?.onTracksChanged(devices.toMutableList())
                } else {
                    Logger.d(logTag, "Ignoring device update event as config is not active")
                }
            }
        }, IntentFilter("tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"))
    }

    override fun activateSession(): Boolean {
        if (!super.activateSession()) {
            return false
        }
        val deviceSelectionParams = SmartHandoffConfigManager.getInstance().currentAppNumber
        deviceSession =
            CardManager.getCardPresenter().showCard(
                this,
                deviceSelectionParams.toString()
            )
        // A null card means nothing is shown, so the state reports failure instead of waiting on a
        // card.
        if (deviceSession == null) {
            onFailure()
            return false
        }
        val currentCardData: WorkflowState =
            CardManager.getWorkflowManager().getWorkflowState(this)
        currentCardData.addListener(CardTimeScope.SMART_HANDOFF)
        return true
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        super.cardWasDismissed(fragment)
    }

    override fun notifyPlayOnPhone() {
        super.notifyPlayOnPhone()

        val currentFallbackData: WorkflowState? = CardManager.getWorkflowManager().getCurrentWorkflowState()
        // Reports status 4, where the check-failure path in start reports status 1.
        currentFallbackData?.getFallbackRequest()?.callback?.doPlayOnPhone(BelsarioStatus(4))
    }

    override fun onTrackSelected(device: Device?) {
        handoffPending = false

        if (deviceSession != null) {
            CardManager.getCardPresenter().hideCard(deviceSession)
        }

        // Selection mode is set to a specific device instance before the selected device is
        // recorded.
        CardManager.getWorkflowManager().getWorkflowState(this).getEvents().setDeviceSelectionMode(
            DeviceSelection.DeviceSelectionMode.SpecificDeviceInstance, false
        )
        CardManager.getWorkflowManager().getWorkflowState(this).getEvents().setSelectedDevice(device)

        // Card hidden and selection recorded before finishing, so the finish step sees the chosen
        // device.
        onFinish(SmartHandoffFinish(this))
    }
}
