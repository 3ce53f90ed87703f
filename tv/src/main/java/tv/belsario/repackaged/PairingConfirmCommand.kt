/*
 * Resumes a paused commissioning with the passcode the user entered. It parses the pin, registers
 * a listener on the session for the final result, stores the passcode in the commissionable data
 * provider, and then calls continueConnecting. An error returned straight away is reported as
 * GENERIC_ERROR. Otherwise the result arrives later through the listener.
 */
package tv.belsario.repackaged

import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

class PairingConfirmCommand(
    private val castingPlayer: CastingPlayer,
    private val commissionableDataProvider: CommissionableDataProvider,
    private val pinCode: String,
    private val commissioningSession: MatterCommissioningSession
) : Command<Boolean>() {

    override fun action(callback: ICommandCallback<Boolean>) {
        Logger.i(LOG_TAG, "Confirming pairing with pinCode")

        // Convert passcode to Long
        val passcodeLong = pinCode.toLongOrNull()
        if (passcodeLong == null) {
            Logger.e(LOG_TAG, "Invalid passcode format")
            callback.onFailure(BelsarioError.newError("BAD_ARGS", "Invalid passcode"))
            return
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

        // The passcode is written to the provider before continueConnecting is called.
        commissionableDataProvider.updateCommissioning(passcodeLong, 0)
        Logger.v(LOG_TAG, "Updated commissioning data with user passcode")

        // Continue the commissioning process
        val e = castingPlayer.continueConnecting()
        // If errorMessage is null, the reported text ends in "Unknown error".
        if (e != null && e.hasError()) {
            Logger.e(LOG_TAG, "continueConnecting failed immediately: ${e.errorMessage}")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Failed to continue commissioning: ${e.errorMessage ?: "Unknown error"}"))
        } else {
            Logger.d(LOG_TAG, "continueConnecting succeeded, waiting for completion callback")
        }
    }
}
