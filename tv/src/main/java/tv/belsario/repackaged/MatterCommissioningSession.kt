package tv.belsario.repackaged

import com.matter.casting.support.CommissionerDeclaration
import com.matter.casting.support.ConnectionCallbacks
import com.matter.casting.support.MatterCallback
import com.matter.casting.support.MatterError
import java.util.concurrent.CopyOnWriteArraySet
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Manages Matter commissioning session lifecycle.
 *
 * Listeners are stored in a CopyOnWriteArraySet.
 */
class MatterCommissioningSession(shouldWaitForSuccessAfterFailure: Boolean, waitTimeInMillisForSuccessAfterFailure: Int) {

    /**
     * Copy-on-write lets listeners be added or removed while a notify loop is iterating, without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var commissionerCallback: (() -> Unit)? = null

    /**
     * Listener interface for commissioning session events
     */
    interface Listener {
        fun onSuccess()
        fun onFailure(error: BelsarioError)
    }

    /**
     * Set the callback invoked when a CommissionerDeclaration requests a passcode
     */
    fun setCommissionerCallback(callback: () -> Unit) {
        commissionerCallback = callback
    }

    /**
     * Add a listener for commissioning session events
     * Thread-safe via CopyOnWriteArraySet
     */
    fun addListener(listener: Listener) {
        Logger.d(TAG, "Adding listener")
        listeners.add(listener)
    }

    /**
     * Remove a listener
     * Thread-safe via CopyOnWriteArraySet
     */
    fun removeListener(listener: Listener) {
        Logger.d(TAG, "Removing listener")
        listeners.remove(listener)
    }

    /**
     * Build the connection callbacks that drive this session
     */
    fun createConnectionCallbacks(): ConnectionCallbacks {
        // Both the complete and failure callbacks tell MatterScanner the connection finished
        // before notifying listeners.
        val onConnectionComplete = object : MatterCallback<Void>() {
            override fun handle(response: Void?) {
                Logger.i(TAG, "onConnectionComplete fired")
                MatterScanner.instanceOrThrow.onConnectionFinished()
                notifySuccess()
            }
        }
        val onConnectionFailure = object : MatterCallback<MatterError>() {
            override fun handle(error: MatterError?) {
                Logger.e(TAG, "onConnectionFailure fired: ${error?.errorMessage}")
                MatterScanner.instanceOrThrow.onConnectionFinished()
                notifyFailure(
                    BelsarioError.newError(
                        "GENERIC_ERROR",
                        "Commissioning failed: ${error?.errorMessage ?: "Unknown error"}"
                    )
                )
            }
        }
        val onCommissionerDeclaration = object : MatterCallback<CommissionerDeclaration>() {
            override fun handle(declaration: CommissionerDeclaration?) {
                Logger.i(TAG, "CommissionerDeclaration: passcodeBit=${declaration?.commissionerPasscode}")
                // Only an explicit true passcode bit invokes the callback. A null declaration or a
                // false bit is just logged.
                if (declaration?.commissionerPasscode == true) {
                    commissionerCallback?.invoke()
                }
            }
        }
        return ConnectionCallbacks(onConnectionComplete, onConnectionFailure, onCommissionerDeclaration)
    }

    /**
     * Notify all listeners of successful commissioning
     */
    private fun notifySuccess() {
        // Each listener hears at most one outcome. reset clears the set right after notifying, so
        // a later result reaches only listeners added again.
        Logger.i(TAG, "Notifying success to ${listeners.size} listeners")
        listeners.forEach { it.onSuccess() }
        reset()
    }

    /**
     * Notify all listeners of commissioning failure
     */
    private fun notifyFailure(error: BelsarioError) {
        Logger.e(TAG, "Notifying failure to ${listeners.size} listeners: ${error.message}")
        listeners.forEach { it.onFailure(error) }
        reset()
    }

    /**
     * Reset session state for next commissioning
     * Called automatically when success or failure is notified
     */
    fun reset() {
        // Also drops the commissioner callback, so it must be set again for each commissioning
        // run.
        Logger.d(TAG, "Resetting session")
        listeners.clear()
        commissionerCallback = null
    }

    companion object {
        private const val TAG = "MatterCommissioningSession"
    }
}
