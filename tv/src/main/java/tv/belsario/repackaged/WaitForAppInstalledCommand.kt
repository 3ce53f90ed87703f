/*
 * Waits for a package to be installed on the casting player by polling. Each attempt runs a fresh
 * AppInstalledCommand, and an adapter turns its "not installed" answer into an APP_NOT_INSTALLED
 * failure. That lets ExponentialRetriesCommand retry it with a fixed 1000 delay, at most
 * MAX_RETRIES times and within a 180000 timeout. The final success or failure goes to the caller's
 * callback.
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
 * Callers must run on API level 24 (N) or higher.
 */
@RequiresApi(Build.VERSION_CODES.N)
class WaitForAppInstalledCommand(
    private val castingPlayer: CastingPlayer,
    private val packageName: String
) : Command<Boolean>() {

    /**
     * Errors from the check pass through unchanged. Only a false answer becomes a new error.
     */
    private class AppInstalledCallback(private val callback: ICommandCallback<Boolean>) : ICommandCallback<Boolean> {
        override fun onSuccess(result: Boolean) {
            if (result) {
                callback.onSuccess(true)
            } else {
                callback.onFailure(
                    BelsarioError.newError(
                        "APP_NOT_INSTALLED",
                        "App not yet installed"
                    )
                )
            }
        }

        override fun onFailure(error: BelsarioError) {
            callback.onFailure(error)
        }
    }

    override fun action(callback: ICommandCallback<Boolean>) {
        // A "not installed" answer counts as a failed attempt, so it is retried like one.
        val appInstalledCommand = object : Command<Boolean>() {
            override fun action(callback: ICommandCallback<Boolean>) {
                AppInstalledCommand(castingPlayer, packageName).execute(AppInstalledCallback(callback))
            }
        }

        // Poll until the app is installed, for at most 180 seconds
        val exponentialRetriesCommand = ExponentialRetriesCommand(appInstalledCommand)
        exponentialRetriesCommand.setRetries(MAX_RETRIES)
        // A multiplier of 1 keeps every delay at the initial 1000, so the 180 retries roughly fill
        // the 180000 timeout.
        exponentialRetriesCommand.setRetryDelayMultiplier(1)
        exponentialRetriesCommand.setInitialRetryDelay(1000)
        exponentialRetriesCommand.setTimeout(180000)

        exponentialRetriesCommand.execute(callback)
    }

    companion object {
        /**
         * This is paired with the 1000 delay, so the retry count and the timeout give about the
         * same limit.
         */
        private const val MAX_RETRIES = 180
    }
}
