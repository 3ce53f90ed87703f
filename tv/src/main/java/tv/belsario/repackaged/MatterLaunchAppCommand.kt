/*
 * Sends a Matter ApplicationLauncher launchApp request for one app, named by vendor ID and package
 * name, to endpoint 1 of a connected casting player. It turns the returned status into success or
 * failure on the command callback. action checks the connection, then the endpoint, then the
 * cluster, and fails the callback at the first one missing. Otherwise the launcher's status goes
 * to handleLaunchStatus, which subclasses may override to treat statuses differently.
 */
package tv.belsario.repackaged

import android.os.Build
import androidx.annotation.RequiresApi
import chip.devicecontroller.ChipClusters.ApplicationLauncherCluster
import chip.devicecontroller.ChipStructs.ApplicationLauncherClusterApplicationStruct
import com.matter.casting.core.CastingPlayer
import com.matter.casting.core.Endpoint
import java.util.Optional
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Base class for Matter launch commands that use ApplicationLauncherCluster.
 *
 * Provides shared endpoint lookup, ErrorStatus mapping, and launch request logic.
 */
@RequiresApi(Build.VERSION_CODES.N)
abstract class MatterLaunchAppCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String,
    private val vendorId: Int
) : Command<Boolean>() {

    companion object {
        /**
         * Launch requests always go to the endpoint with this ID.
         */
        private const val TARGET_ENDPOINT_ID = 1
        const val STATUS_SUCCESS = 0
        const val STATUS_APP_NOT_AVAILABLE = 1
        /**
         * The four in-progress statuses share one outcome in handleLaunchStatus.
         */
        const val STATUS_IN_PROGRESS_1 = 2
        const val STATUS_IN_PROGRESS_2 = 3
        const val STATUS_IN_PROGRESS_3 = 4
        const val STATUS_IN_PROGRESS_4 = 5
    }

    private fun findEndpointById(id: Int): Endpoint? {
        // Returns null when the player has no endpoint list or none has the given ID. The first
        // match wins.
        return castingPlayer.endpoints?.find { it.id == id }
    }

    override fun action(callback: ICommandCallback<Boolean>) {
        if (!castingPlayer.isConnected) {
            Logger.e(LOG_TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        val videoPlayerEndpoint = findEndpointById(TARGET_ENDPOINT_ID)
        if (videoPlayerEndpoint == null) {
            Logger.e(LOG_TAG, "No endpoint with ID 1 found")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Matter endpoint not found"))
            return
        }

        // A null cluster means endpoint 1 does not offer the application launcher, and no request
        // is sent.
        val appLauncherCluster = videoPlayerEndpoint.getCluster(ApplicationLauncherCluster::class.java)
        if (appLauncherCluster == null) {
            Logger.e(LOG_TAG, "ApplicationLauncherCluster not found on endpoint")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Matter cluster not available"))
            return
        }

        val application = ApplicationLauncherClusterApplicationStruct(vendorId, packageName)
        Logger.v(LOG_TAG, "Invoking launchApp: vendorId=$vendorId, app=$packageName")

        // Only the application is supplied. The second optional argument is left empty.
        appLauncherCluster.launchApp(
            object : ApplicationLauncherCluster.LauncherResponseCallback {
                // A response with any status ends up here, and the status value alone decides
                // between success and failure.
                override fun onSuccess(status: Int?, data: Optional<ByteArray>?) {
                    handleLaunchStatus(status, callback)
                }

                // Errors during the call fail with GENERIC_ERROR, using the exception message or
                // "Unknown error".
                override fun onError(e: Exception?) {
                    Logger.e(LOG_TAG, "LaunchApp error: ${e?.message}", e)
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Matter launch failed: ${e?.message ?: "Unknown error"}"))
                }
            },
            Optional.of(application),
            Optional.empty()
        )
    }

    /**
     * Maps the status to an outcome. 0 succeeds with true, and 1 fails with BAD_ARGS. 2 to 5 fail
     * with APP_NOT_INSTALLED, and so does any other value, including null, which matches no
     * constant and lands in the else branch.
     */
    open fun handleLaunchStatus(status: Int?, callback: ICommandCallback<Boolean>) {
        when (status) {
            STATUS_SUCCESS -> {
                Logger.i(LOG_TAG, "Launch success")
                callback.onSuccess(true)
            }
            STATUS_APP_NOT_AVAILABLE -> {
                Logger.w(LOG_TAG, "App not available - terminal failure")
                callback.onFailure(BelsarioError.newError("BAD_ARGS", "App not available on device"))
            }
            STATUS_IN_PROGRESS_1, STATUS_IN_PROGRESS_2, STATUS_IN_PROGRESS_3, STATUS_IN_PROGRESS_4 -> {
                Logger.d(LOG_TAG, "Launch in progress, status=$status - will retry")
                // Only the message, which carries the status number, tells this case apart from an
                // unknown status, since both use the same error code.
                callback.onFailure(BelsarioError.newError("APP_NOT_INSTALLED", "Launch status: $status"))
            }
            else -> {
                Logger.w(LOG_TAG, "Unknown launch status: $status")
                callback.onFailure(BelsarioError.newError("APP_NOT_INSTALLED", "Unknown status: $status"))
            }
        }
    }
}
