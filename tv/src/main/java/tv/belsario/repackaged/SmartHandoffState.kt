/*
 * Runs the smart handoff step of a UI workflow. start launches a SmartHelpChecker check, then
 * either shows the handoff card or finishes and falls back to playing on the phone.
 * addModelListeners registers a receiver for device-cache broadcasts and pushes recomputed devices
 * into the shown card. As a TrackListener, it takes a chosen device in onTrackSelected, makes that
 * device current and finishes with a DeviceCardManager. Card and workflow bookkeeping goes through
 * BelsarioUi's stack and workflow managers.
 */
package tv.belsario.repackaged

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.fragment.app.Fragment

import tv.belsario.api.BelsarioStatus
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.types.devices.DeviceInstance as Device
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.stack.Card
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.ui.workflows.common.automaticDeviceSelection.AutomaticDeviceSelectionState
import tv.belsario.ui.workflows.common.entryPoint.smartHelp.checkers.SmartHelpChecker
import tv.belsario.ui.workflows.states.UIWorkflowState
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager
import tv.belsario.ui.workflows.v2.DeviceCardManager
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class SmartHandoffState(parentStateManager: TreeStateManager) : ThreadSafeStateManager(parentStateManager), TrackListeners.TrackListener {
    override fun start(stateManager: TreeStateManager?): Boolean {

        // Nothing runs unless the parent start succeeds. A true return only means the check was
        // launched, because its outcome arrives later through the callback.
        if (!super.start(stateManager)) {
            return false
        }

        SmartHelpChecker().shouldProceedWithFlow(SmartHandoffChecker(), object : ICommandCallback<Boolean?> {
            // The Boolean result is not inspected, so any success leads to show, which is posted
            // to the UI thread through AsyncManager.runOnUI.
            override fun onSuccess(aBoolean: Boolean?) {
                AsyncManager.runOnUI {
                    show()
                }
            }

            // On failure the state finishes first, and then the workflow's smart play request, if
            // any, is told to play on the phone with BelsarioStatus(1).
            override fun onFailure(e: BelsarioError?) {
                onFinish()

                val currentFallbackData: UIWorkflowState? =
                    BelsarioUi.getWorkflowManager().getWorkflowState(this@SmartHandoffState)
                currentFallbackData?.smartPlayRequest?.callback?.doPlayOnPhone(BelsarioStatus(1))
            }
        })

        return true
    }

    override fun addModelListeners() {
        super.addModelListeners()

        registerBroadcastReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Logger.d(LOG_TAG, "INTENT_DEVICE_CACHE_FOUND_DEVICES_CHANGED_EVENT received")
                // Device updates are dropped unless the config is in active mode. The safe cast
                // makes the push a no-op when the view is null or does not implement
                // TracksListener.
                if (ConfigManager.getInstance().isActiveMode) {
                    val devices = SmartHandoffDeviceManager.getInstance().createVirtualDevices()
                    (view as? TrackListeners.TracksListener)?.onTracksChanged(devices.toMutableList<Device>())
                } else {
                    Logger.d(LOG_TAG, "Ignoring device update event as config is not active")
                }
            }
        }, IntentFilter("tv.belsario.action.DEVICE_CACHE_FOUND_DEVICES_CHANGED"))
    }

    override fun show(): Boolean {
        if (!super.show()) {
            return false
        }
        // The current app rank is passed to the stack manager as a string, together with this
        // state.
        val appRank = SmartHandoffConfigManager.obtain().getCurrentAppRank()
        view =
            BelsarioUi.getStackManager().showSmartHandoffCard(
                this,
                appRank.toString()
            )
        // A null view means the card was not shown, so the state reports failure and returns
        // false. Card.SMART_HANDOFF is recorded in the workflow state only when the card is shown.
        if (view == null) {
            onFailure()
            return false
        }
        val currentCardData: UIWorkflowState =
            BelsarioUi.getWorkflowManager().getWorkflowState(this)
        currentCardData.addCard(Card.SMART_HANDOFF)
        return true
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        super.cardWasDismissed(fragment)
    }

    fun notifyPlayOnPhone() {
        val currentFallbackData: UIWorkflowState? = BelsarioUi.getWorkflowManager().getWorkflowState(this)
        // This is the same phone fallback as a failed check in start, but it uses
        // BelsarioStatus(4).
        currentFallbackData?.smartPlayRequest?.callback?.doPlayOnPhone(BelsarioStatus(4))
    }

    override fun onTrackSelected(device: Device?) {
        // shouldPopCardOnHide is cleared and the card is marked for dismissal before any device
        // selection happens.
        shouldPopCardOnHide = false

        if (view != null) {
            BelsarioUi.getStackManager().markCardForDismissal(view)
        }

        // The automatic selection policy is set to SpecificDeviceInstance with false as the second
        // argument. Then the device is selected, and the state finishes by handing off to a new
        // DeviceCardManager.
        BelsarioUi.getWorkflowManager().getWorkflowState(this).getAutomaticDeviceSelectionState().setPolicy(
            AutomaticDeviceSelectionState.AutomaticDeviceSelectionPolicy.SpecificDeviceInstance, false
        )
        CurrentDeviceModelFactory.getInstance().select(device)

        onFinish(DeviceCardManager(this))
    }
}
