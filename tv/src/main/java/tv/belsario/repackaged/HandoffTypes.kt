package tv.belsario.repackaged

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import tv.belsario.api.BelsarioContext
import tv.belsario.api.session.HandoffSessionState
import tv.belsario.model.session.device.CurrentDeviceModel
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.utils.Async.AsyncManager

object HandoffTypes {

    /**
     * Where the selected smart handoff device stands, as HANDOFF_SELECTED_DEVICE_STATE_CHANGED
     * carries it (the int of value()).
     */
    enum class HandoffDeviceState(private val code: Int) {
        DISCONNECTED(0), CONNECTING(1), CONNECTED(2);

        fun value(): Int = code

        companion object {
            fun of(state: CurrentDeviceModel.DeviceState): HandoffDeviceState = when {
                state == CurrentDeviceModel.DeviceState.SCREEN_CONNECTED -> CONNECTED
                state.getValue() and CurrentDeviceModel.DeviceState.DEVICE_STATE_SCREEN_CONNECTING_MASK != 0 -> CONNECTING
                else -> DISCONNECTED
            }
        }
    }

    /**
     * Tells the handoff session manager of a state change of the selected device, when that device
     * is a smart handoff device; other devices are not handoffs and are left out.
     */
    @JvmStatic
    fun sendStateChanged(device: DeviceInstance?, state: CurrentDeviceModel.DeviceState) {
        if (device !is SmartHandoffDevice) {
            return
        }
        val intent = Intent("tv.belsario.action.HANDOFF_SELECTED_DEVICE_STATE_CHANGED")
            .putExtra("tv.belsario.EXTRA.HANDOFF_DEVICE_STATE", HandoffDeviceState.of(state).value())
        AsyncManager.runOnUI {
            LocalBroadcastManager.getInstance(BelsarioContext.getInstance().applicationContext).sendBroadcast(intent)
        }
    }
}

/**
 * The handoff session state (HandoffSessionState) that a handoff device state stands for.
 */
object StateMapper {
    fun map(state: HandoffTypes.HandoffDeviceState): Int = when (state) {
        HandoffTypes.HandoffDeviceState.DISCONNECTED -> HandoffSessionState.NOT_CONNECTED
        HandoffTypes.HandoffDeviceState.CONNECTING -> HandoffSessionState.CONNECTING
        HandoffTypes.HandoffDeviceState.CONNECTED -> HandoffSessionState.CONNECTED
    }
}
