package tv.belsario.repackaged

import androidx.annotation.RequiresApi
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipStructs
import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Command that checks if an app is running on a specific vendor's TV
 * This uses the Matter ApplicationBasicCluster's status attribute:
 * - Status 0, 2, 3 = not actively running
 * - Status 1 = app is running
 */
@RequiresApi(24)
class AppRunningCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String,
    private val vendorId: Int
) : Command<Boolean>() {

    companion object {
        // Matter ApplicationBasicCluster Status Codes
        private const val STATUS_CODE_0 = 0
        private const val STATUS_CODE_1 = 1
        private const val STATUS_CODE_2 = 2
        private const val STATUS_CODE_3 = 3
    }

    /**
     * Fails only when the player is not connected. Every other outcome, including read errors,
     * reports false.
     */
    override fun action(callback: ICommandCallback<Boolean>) {
        if (!castingPlayer.isConnected) {
            Logger.e(LOG_TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // Find the endpoint for the specified vendor
        val endpoints = castingPlayer.endpoints
        // Only the first endpoint with this vendorId is checked. A null endpoint list also gives
        // false.
        val targetEndpoint = endpoints?.find { it.vendorId == vendorId }
        if (targetEndpoint == null) {
            Logger.w(LOG_TAG, "No endpoint found with vendorId=$vendorId")
            callback.onSuccess(false)
            return
        }

        // Get the ApplicationBasicCluster of the endpoint
        val basicCluster = targetEndpoint.getCluster(ChipClusters.ApplicationBasicCluster::class.java)
        if (basicCluster == null) {
            Logger.w(LOG_TAG, "ApplicationBasicCluster not found on endpoint ${targetEndpoint.id}")
            callback.onSuccess(false)
            return
        }

        // First, check if the correct app is the endpoint's application
        basicCluster.readApplicationAttribute(object : ChipClusters.ApplicationBasicCluster.ApplicationAttributeCallback {
            override fun onSuccess(app: ChipStructs.ApplicationBasicClusterApplicationStruct?) {
                // The status is read only after the application ID matches. A null app counts as a
                // mismatch.
                if (app?.applicationID != packageName) {
                    Logger.d(LOG_TAG, "App ID mismatch: ${app?.applicationID} != $packageName")
                    callback.onSuccess(false)
                    return
                }

                // Now check the app's status
                parseStatus(basicCluster, callback)
            }

            override fun onError(e: Exception?) {
                Logger.e(LOG_TAG, "Error reading application: ${e?.message}", e)
                callback.onSuccess(false)
            }
        })
    }

    /**
     * Reads the status attribute. Only code 1 yields true.
     */
    private fun parseStatus(
        appCluster: ChipClusters.ApplicationBasicCluster,
        callback: ICommandCallback<Boolean>
    ) {
        appCluster.readStatusAttribute(object : ChipClusters.IntegerAttributeCallback {
            override fun onSuccess(value: Int) {
                // Parse the status value
                // Status 0, 2, 3 = not actively running
                // Status 1 = app is running
                val isRunning = when (value) {
                    STATUS_CODE_0,
                    STATUS_CODE_2,
                    STATUS_CODE_3 -> false  // Not actively running
                    STATUS_CODE_1 -> true   // App is running
                    else -> {
                        // Unrecognised codes are treated as not running.
                        Logger.w(LOG_TAG, "Unknown status code: $value")
                        false
                    }
                }

                Logger.i(LOG_TAG, "App status=$value, isRunning=$isRunning")
                callback.onSuccess(isRunning)
            }

            override fun onError(e: Exception?) {
                Logger.e(LOG_TAG, "Error reading status: ${e?.message}", e)
                callback.onSuccess(false)
            }
        })
    }
}
