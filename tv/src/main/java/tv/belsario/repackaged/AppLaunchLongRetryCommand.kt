/*
 * Launches an app on a casting player with a long run of quick retries. It wraps a
 * CastingPlayerSession in an ExponentialRetriesCommand. Each call to action builds a new session
 * and a new retry wrapper, then hands the caller's callback straight to the wrapper, so the final
 * success or failure arrives there.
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
 * High-retry launch command.
 * Retries every error except BAD_ARGS
 */
@RequiresApi(Build.VERSION_CODES.N)
class AppLaunchLongRetryCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String,
    private val mode: Int,
) : Command<Boolean>() {

    companion object {
        /**
         * Paired with the 180000 ms timeout set in action.
         */
        private const val MAX_RETRIES = 180
    }

    /**
     * Only the error code "BAD_ARGS" makes this return false.
     */
    private fun isRetryable(e: BelsarioError): Boolean {
        // Retry on APP_NOT_INSTALLED or other temporary errors, fail fast on BAD_ARGS
        return e.error != "BAD_ARGS"
    }

    override fun action(callback: ICommandCallback<Boolean>) {
        val launchCommand = CastingPlayerSession(castingPlayer, packageName, mode)
        val retryCommand = ExponentialRetriesCommand(launchCommand)
        retryCommand.setRetries(MAX_RETRIES) { e -> isRetryable(e) }
        // The multiplier is 1 and the first delay is 0, so the wait between attempts does not
        // grow.
        retryCommand.setRetryDelayMultiplier(1)
        retryCommand.setInitialRetryDelay(0L)
        retryCommand.setTimeout(180000L)
        retryCommand.execute(callback)
    }
}
