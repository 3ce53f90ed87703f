/*
 * Shows the smart-handoff device card, then ends the state on its own. start defers to show, which
 * pushes the card with this state as presenter. show then schedules a 3000 ms main-thread callback
 * that clears the selected device and finishes.
 */
package tv.belsario.repackaged

import android.os.Handler
import android.os.Looper
import tv.belsario.model.session.device.CurrentDeviceModelFactory
import tv.belsario.repackaged.SmartHandoffDeviceCardContract.PresenterContract
import tv.belsario.ui.BelsarioUi
import tv.belsario.ui.workflows.states.types.ThreadSafeStateManager
import tv.belsario.ui.workflows.states.types.TreeStateManager

class DelayedFinishState(parentStateManager: TreeStateManager) : ThreadSafeStateManager(parentStateManager), PresenterContract {
    override fun start(previousState: TreeStateManager?): Boolean {
        if (!super.start(previousState)) {
            return false
        }
        // show runs only after super.start() succeeds.
        show()
        return true
    }

    override fun show(): Boolean {
        if (!super.show()) {
            return false
        }
        view = BelsarioUi.getStackManager().showSmartHandoffDeviceCard(this)
        // Finish after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Deselect runs before onFinish, so the selected device is already cleared when the
            // state finishes.
            CurrentDeviceModelFactory.getInstance().deselect()
            onFinish()
        }, 3000L)
        return true
    }
}
