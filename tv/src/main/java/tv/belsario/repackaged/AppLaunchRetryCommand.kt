/*
 * Launches an app on a casting player through a CastingPlayerSession wrapped in an
 * ExponentialRetriesCommand. The caller picks the retry count, and the timeout is 60000 ms.
 * Compared with AppLaunchLongRetryCommand, this gives up sooner and also stops on
 * APP_NOT_INSTALLED.
 */
package tv.belsario.repackaged

import android.os.Build
import androidx.annotation.RequiresApi
import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.Command
import tv.belsario.utils.ExponentialRetriesCommand
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.BelsarioError

/**
 * Retry wrapper for app launch operations with configurable retry count
 */
@RequiresApi(Build.VERSION_CODES.N)
class AppLaunchRetryCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String,
    private val mode: Int,
    private val retries: Int,
) : Command<Boolean>() {

    /**
     * Returns false for "BAD_ARGS" and "APP_NOT_INSTALLED", so those errors end the retries at
     * once. Any other code, such as GENERIC_ERROR, is retried.
     */
    private fun isRetryable(e: BelsarioError): Boolean {
        return e.error != "BAD_ARGS" &&
               e.error != "APP_NOT_INSTALLED"
    }

    override fun action(callback: ICommandCallback<Boolean>) {
        val launchCommand = CastingPlayerSession(castingPlayer, packageName, mode)
        val retryCommand = ExponentialRetriesCommand(launchCommand)
        retryCommand.setRetries(retries) { e -> isRetryable(e) }
        retryCommand.setRetryDelayMultiplier(1) // No exponential delay
        retryCommand.setInitialRetryDelay(0L)
        // This caps the whole retry run, not a single attempt.
        retryCommand.setTimeout(60000L)
        retryCommand.execute(callback)
    }

}
