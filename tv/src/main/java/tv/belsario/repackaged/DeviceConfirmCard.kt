/*
 * A card fragment that confirms the current device. `start` captures the holder's device and then
 * registers the card with `CardManager` through `prepareCard`. Dismissing the card disconnects the
 * current device before the base class handles the dismissal.
 */
package tv.belsario.repackaged

import androidx.fragment.app.Fragment
import tv.belsario.utils.Logger

class DeviceConfirmCard(parentStateManager: StateManager) : BaseCardFragment(parentStateManager), GuidedInstallContract.CardFragmentListener {

    private var device: Device? = null

    override fun prepareCard(): Boolean {
        if (!super.prepareCard()) {
            return false
        }

        cardToken = CardManager.getInstance().register(this)

        return true
    }

    override fun start(): Boolean {
        if (!super.start()) {
            return false
        }

        // `getDevice` returns the device held at start, not whatever the holder holds later.
        device = CurrentDeviceHolder.getInstance().currentDevice

        prepareCard()

        return true
    }

    override fun getDevice(): Device? {
        return device
    }

    override fun userDidTapOkButton() {
        Logger.d(logTag, "userDidTapOkButton")
    }

    override fun cardWasDismissed(fragment: Fragment?) {
        // Disconnects before the base dismissal runs.
        CurrentDeviceHolder.getInstance().disconnectCurrent()
        super.cardWasDismissed(fragment)
    }
}
