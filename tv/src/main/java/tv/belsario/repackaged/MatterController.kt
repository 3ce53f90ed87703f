/*
 * Implements the pairing, app install, app store, app-running and launch operations for the one
 * Matter casting player found by the service's unique ID. Most operations look the player up again
 * and fail the callback at once if it is missing, or, except for pairing, not connected. Otherwise
 * they run a dedicated command with its own retry and timeout settings. Pairing uses one shared
 * commissioning session: checkPairing resets it before commissioning, and confirmPairing passes
 * that same session to the confirm command.
 */
package tv.belsario.repackaged

import android.os.Build
import androidx.annotation.RequiresApi
import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

@RequiresApi(Build.VERSION_CODES.N)
class MatterController(
    private val matterService: MatterServiceInstance,
    private val packageName: String,
    private val vendorId: Int,
    private val shouldVerify: Boolean,
    private val maxAttempts: Int,
    shouldWaitForSuccessAfterFailure: Boolean,
    waitTimeInMillisForSuccessAfterFailure: Int
) :
    PairingController, TransientSessionController, AppInstallController, AppStoreController,
    AppRunningController, LaunchController {

    /**
     * Fetched once, at construction. If it is null, confirmPairing always fails, while
     * checkPairing still runs.
     */
    private val commissionableDataProvider: CommissionableDataProvider? = MatterInitializer.getCommissionableDataProvider()
    /**
     * Shared by checkPairing and confirmPairing so both commands act on the same listener set and
     * commissioner callback. The two wait parameters are only passed in here and are not kept as
     * fields.
     */
    private val matterCommissioningSession = MatterCommissioningSession(shouldWaitForSuccessAfterFailure, waitTimeInMillisForSuccessAfterFailure)

    /**
     * Resolved on every call rather than cached, so each operation sees the scanner's current
     * player for this service and gets null if none is known.
     */
    private fun getCastingPlayer(): CastingPlayer? {
        return MatterScanner.getPlayer(matterService.mBelsarioUniqueID)
    }

    override fun isTransient(): Boolean = true

    override fun getTransientSessionTimeoutMs(): Int = 8000

    // ================================
    // PAIRING CONTROLLER OVERRIDES
    // ================================

    override fun checkPairing(callback: ICommandCallback<Boolean>) {
        Logger.i(TAG, "checkPairing()")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Matter CastingPlayer not initialized"))
            return
        }

        // Clears any listeners and commissioner callback left from an earlier attempt so the new
        // one starts fresh.
        matterCommissioningSession.reset()
        // No retries and a 20 s timeout, so each check makes a single commissioning attempt.
        CommissioningCommand(player, matterCommissioningSession)
            .setRetries(0)
            .setTimeout(20000L)
            .execute(callback)
    }

    override fun confirmPairing(pinCode: String, callback: ICommandCallback<Boolean>) {
        Logger.i(TAG, "confirmPairing() pinCode=***")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }
        // Copied to a local val so the null check lets it be passed on as non-null.
        val currCommissioningDataProvider = commissionableDataProvider
        if (currCommissioningDataProvider == null) {
            Logger.e(TAG, "CommissionableDataProvider not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CommissionableDataProvider not available"))
            return
        }

        // The session is not reset here, so anything registered on it since checkPairing stays in
        // place. There are no retries, and a 60 s timeout applies.
        PairingConfirmCommand(player, currCommissioningDataProvider, pinCode, matterCommissioningSession)
            .setRetries(0)
            .setTimeout(60000L)
            .execute(callback)
    }

    // ================================
    // APP INSTALL CONTROLLER OVERRIDES
    // ================================

    override fun supportsAppInstallCheck(): Boolean = true

    override fun isAppInstalled(callback: ICommandCallback<Boolean>) {
        Logger.v(TAG, "isAppInstalled()")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }

        // Install checks need an active connection. A disconnected player fails the callback
        // without any command being sent.
        if (!player.isConnected) {
            Logger.e(TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // A single check bounded by POLL_TIMEOUT_MS, which is 10 s.
        AppInstalledCommand(player, packageName)
            .setTimeout(POLL_TIMEOUT_MS)
            .execute(callback)
    }

    override fun pollAppInstalled(callback: ICommandCallback<Boolean>) {
        Logger.v(TAG, "pollAppInstalled()")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }

        if (!player.isConnected) {
            Logger.e(TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // Unlike isAppInstalled, no timeout or retry count is set here, so the waiting command
        // runs with its own defaults.
        WaitForAppInstalledCommand(player, packageName)
            .execute(callback)
    }

    // ================================
    // APP STORE CONTROLLER OVERRIDES
    // ================================

    override fun canLaunchAppStore(): Boolean = !packageName.isEmpty()

    /**
     * Cancelling is reported as unsupported, in line with cancelAppInstall, which always fails.
     */
    override fun isCancelAppInstallSupported(): Boolean = false

    override fun launchAppStore(callback: ICommandCallback<Boolean>) {
        Logger.i(TAG, "launchAppStore() package=$packageName")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }

        if (!player.isConnected) {
            Logger.e(TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // The vendor ID is sent along with the package name, with 30 retries and a 60 s timeout.
        AppStoreLaunchCommand(player, packageName, vendorId)
            .setRetries(30)
            .setTimeout(60000L)
            .execute(callback)
    }

    /**
     * Nothing is installed here. The callback succeeds at once with true.
     */
    override fun installApp(callback: ICommandCallback<Boolean>) {
        callback.onSuccess(true)
    }

    /**
     * Always fails with ABSTRACT_METHOD_NOT_IMPLEMENTED, matching isCancelAppInstallSupported
     * returning false.
     */
    override fun cancelAppInstall(callback: ICommandCallback<Boolean>) {
        callback.onFailure(BelsarioError.newError("ABSTRACT_METHOD_NOT_IMPLEMENTED", "Matter does not support cancel app install"))
    }

    // ================================
    // APP RUNNING CONTROLLER OVERRIDES
    // ================================

    override fun isAppRunning(callback: ICommandCallback<Boolean>) {
        Logger.v(TAG, "isAppRunning()")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }

        if (!player.isConnected) {
            Logger.e(TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // Uses the same POLL_TIMEOUT_MS bound as isAppInstalled.
        AppRunningCommand(player, packageName, vendorId)
            .setTimeout(POLL_TIMEOUT_MS)
            .execute(callback)
    }

    // ================================
    // LAUNCH CONTROLLER OVERRIDES
    // ================================

    override fun launchApp(launchData: Map<String, String>?, callback: ICommandCallback<Boolean>) {
        Logger.i(TAG, "launchApp() package=$packageName, shouldVerify=$shouldVerify")

        val player = getCastingPlayer()
        if (player == null) {
            Logger.e(TAG, "CastingPlayer not available")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not available"))
            return
        }

        if (!player.isConnected) {
            Logger.e(TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // The verified launch is used only when verification is requested and more than one
        // attempt is allowed. For example, shouldVerify true with maxAttempts 1 falls through to
        // the plain launch below.
        if (shouldVerify && maxAttempts > 1) {
            Logger.v(TAG, "Launching app with verification (max attempts: $maxAttempts)")
            AppLaunchRetryCommand(player, packageName, vendorId, maxAttempts)
                .execute(callback)
        } else {
            Logger.v(TAG, "Launching app without verification")
            // Plain launch with no verification, using 30 retries and a 60 s timeout.
            CastingPlayerSession(player, packageName, vendorId)
                .setRetries(30)
                .setTimeout(60000L)
                .execute(callback)
        }
    }

    // ================================
    // COMPANION OBJECT
    // ================================

    companion object {
        private const val TAG = "MatterController"
        /**
         * Shared by isAppInstalled and isAppRunning.
         */
        private const val POLL_TIMEOUT_MS = 10_000L
    }
}
