/*
 * Starts Matter commissioning with a casting player and reports whether it completed (true) or
 * stopped to ask for a passcode (false). If the player is already connected, action reports true
 * and does nothing else. Otherwise it tells MatterScanner commissioning began, registers a
 * passcode callback and a result listener on the shared session, and runs establishConnection on a
 * background thread. If verifyOrEstablishConnection returns an error at once, the scanner is told
 * commissioning failed and the session is reset. Later results arrive only through the session
 * callbacks.
 */
package tv.belsario.repackaged

import com.matter.casting.core.CastingPlayer
import com.matter.casting.support.IdentificationDeclarationOptions
import java.util.concurrent.Executors
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class CommissioningCommand(
    private val castingPlayer: CastingPlayer,
    private val commissioningSession: MatterCommissioningSession
) : Command<Boolean>() {

    companion object {
        /**
         * The timeout is passed as a Short, and 180 fits in that range.
         */
        private const val CONNECT_TIMEOUT_SECONDS = 180
    }

    /**
     * The executor is shut down right after its one task is submitted, so each instance handles a
     * single action call.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun action(callback: ICommandCallback<Boolean>) {
        Logger.i(LOG_TAG, "Starting commissioning flow")

        if (castingPlayer.isConnected) {
            Logger.i(LOG_TAG, "Already commissioned")
            callback.onSuccess(true)
            return
        }

        MatterScanner.instanceOrThrow.onCommissioningStarted()

        // Setup passcode callback
        commissioningSession.setCommissionerCallback {
            Logger.d(LOG_TAG, "Passcode required")
            callback.onSuccess(false)
        }

        // Set up success/failure callbacks
        commissioningSession.addListener(object : MatterCommissioningSession.Listener {
            override fun onSuccess() {
                Logger.d(LOG_TAG, "Commissioning completed successfully")
                callback.onSuccess(true)
            }

            override fun onFailure(error: BelsarioError) {
                Logger.e(LOG_TAG, "Commissioning failed: ${error.message}")
                callback.onFailure(error)
            }
        })

        // action returns at once. The connection attempt runs off the caller's thread, after both
        // callbacks are in place, so no result can arrive before they are registered.
        executor.submit {
            establishConnection()
        }
        // shutdown still lets the submitted task run to the end. It only refuses new tasks.
        executor.shutdown()
    }

    private fun establishConnection() {
        val connectionCallbacks = commissioningSession.createConnectionCallbacks()
        val idOptions = IdentificationDeclarationOptions(
            false,
            false,
            true,
            false,
            false,
            0
        )

        Logger.v(LOG_TAG, "Calling verifyOrEstablishConnection")
        val e = castingPlayer.verifyOrEstablishConnection(
            connectionCallbacks,
            CONNECT_TIMEOUT_SECONDS.toShort(),
            idOptions
        )
        // A null or error-free result means the attempt is under way, and its outcome comes later
        // through the session callbacks.
        if (e != null) {
            if (e.hasError()) {
                Logger.e(LOG_TAG, "verifyOrEstablishConnection failed: ${e.errorMessage}")
                MatterScanner.instanceOrThrow.onCommissioningFailed()
                commissioningSession.reset()
            }
        }
    }
}
