package tv.belsario.repackaged

import androidx.annotation.RequiresApi
import chip.devicecontroller.ChipClusters
import chip.devicecontroller.ChipStructs
import com.matter.casting.core.CastingPlayer
import com.matter.casting.core.Endpoint
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Command that checks if an app is the current application on any of the connected Matter Cast endpoints
 * Returns true if the app is found on at least one endpoint, false otherwise
 * Uses Matter ApplicationBasicCluster to query the application of each endpoint
 */
@RequiresApi(24)
class AppInstalledCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String
) : Command<Boolean>() {

    /**
     * Fails only when the player is not connected. No endpoints is a normal "not found" result.
     */
    override fun action(callback: ICommandCallback<Boolean>) {
        if (!castingPlayer.isConnected) {
            Logger.e(LOG_TAG, "CastingPlayer not connected")
            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "CastingPlayer not connected"))
            return
        }

        // Get all endpoints and check if app is installed on any of them
        val endpoints = castingPlayer.endpoints
        if (endpoints.isNullOrEmpty()) {
            Logger.w(LOG_TAG, "No endpoints available")
            callback.onSuccess(false)
            return
        }

        // Use a recursive approach to check endpoints sequentially
        checkEndpoint(endpoints.iterator(), callback)
    }

    /**
     * Endpoints are checked one at a time. The next check starts only from the previous result, so
     * at most one read is pending and callback is called exactly once. A missing cluster, a
     * different app or a read error skips to the next endpoint. None of these is reported as a
     * failure.
     */
    private fun checkEndpoint(
        endpointIterator: Iterator<Endpoint>,
        callback: ICommandCallback<Boolean>
    ) {
        if (!endpointIterator.hasNext()) {
            Logger.d(LOG_TAG, "App not found on any endpoint")
            callback.onSuccess(false)
            return
        }

        val endpoint = endpointIterator.next()

        // Get the ApplicationBasicCluster for the current endpoint
        val cluster = endpoint.getCluster(ChipClusters.ApplicationBasicCluster::class.java)
        if (cluster == null) {
            Logger.v(LOG_TAG, "ApplicationBasicCluster not available on endpoint ${endpoint.id}, trying next")
            // Skipping a cluster-less endpoint recurses synchronously, so the stack grows with
            // each such endpoint in a row.
            checkEndpoint(endpointIterator, callback)
            return
        }

        // Read the current application from this cluster
        cluster.readApplicationAttribute(object : ChipClusters.ApplicationBasicCluster.ApplicationAttributeCallback {
            override fun onSuccess(app: ChipStructs.ApplicationBasicClusterApplicationStruct?) {
                // A null app never equals packageName, so it counts as not found.
                if (app?.applicationID == packageName) {
                    Logger.i(LOG_TAG, "App found on endpoint ${endpoint.id}")
                    callback.onSuccess(true)
                } else {
                    Logger.v(LOG_TAG, "App not found on endpoint ${endpoint.id} (found: ${app?.applicationID}), trying next")
                    checkEndpoint(endpointIterator, callback)
                }
            }

            override fun onError(e: Exception?) {
                Logger.w(LOG_TAG, "Error reading application on endpoint ${endpoint.id}: ${e?.message}")
                // Continue checking other endpoints
                checkEndpoint(endpointIterator, callback)
            }
        })
    }
}
