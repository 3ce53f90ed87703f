/*
 * Launches the app store package the same way as MatterLaunchAppCommand. It changes only how the
 * numeric launch status becomes a result. Statuses 0, 3, 4 and 5 count as success. Status 1
 * becomes "BAD_ARGS", which the isRetryable checks in this package treat as final. Status 2
 * becomes "GENERIC_ERROR", which those checks retry. Any other value is reported as "UNKNOWN".
 */
package tv.belsario.repackaged

import android.os.Build
import androidx.annotation.RequiresApi
import com.matter.casting.core.CastingPlayer
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Specialized launch command for app store package.
 * Provides appropriate error handling for "App not installed" scenario
 */
@RequiresApi(Build.VERSION_CODES.N)
class AppStoreLaunchCommand(
    castingPlayer: CastingPlayer,
    packageName: String,
    mode: Int
) : MatterLaunchAppCommand(castingPlayer, packageName, mode) {

    override fun handleLaunchStatus(status: Int?, callback: ICommandCallback<Boolean>) {
        when (status) {
            // All four values report success with true. The callback never receives false from
            // this method.
            0, 3, 4, 5 -> {
                Logger.i(LOG_TAG, "Launch app store success")
                callback.onSuccess(true)
            }

            // Status 1 is reported as "BAD_ARGS" rather than "APP_NOT_INSTALLED". The long-retry
            // command would keep retrying APP_NOT_INSTALLED, but it stops on BAD_ARGS.
            1 -> {
                Logger.w(LOG_TAG, "App not available - terminal failure")
                // For app not installed, don't retry
                callback.onFailure(
                    BelsarioError.newError(
                        "BAD_ARGS",
                        "App not available on device"
                    )
                )
            }

            2 -> {
                Logger.w(LOG_TAG, "System busy - will retry")
                // Allow retries for system busy
                callback.onFailure(
                    BelsarioError.newError(
                        "GENERIC_ERROR",
                        "Launch status: $status"
                    )
                )
            }

            else -> {
                // status is nullable, so a null status also ends up here, and the message reads
                // "Unknown status: null".
                Logger.w(LOG_TAG, "Unknown launch status: $status")
                callback.onFailure(
                    BelsarioError.newError(
                        "UNKNOWN",
                        "Unknown status: $status"
                    )
                )
            }
        }
    }
}
