package tv.belsario.repackaged

import android.os.Handler
import android.os.Looper
import tv.belsario.repackaged.SmartHandoffDeviceCardContract.PresenterContract

class DelayedFinishState(parentStateManager: StateManager) : BaseCardFragment(parentStateManager), PresenterContract {
    override fun start(): Boolean {
        if (!super.start()) {
            return false
        }
        // onStarted runs only after super.start() succeeds.
        onStarted()
        return true
    }

    override fun onStarted(): Boolean {
        if (!super.onStarted()) {
            return false
        }
        CardManager.getInstance().setPresenter(this)
        // Finish after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            SessionStateManager.getInstance().endSession()
            onFinish()
        }, 3000L)
        return true
    }
}
