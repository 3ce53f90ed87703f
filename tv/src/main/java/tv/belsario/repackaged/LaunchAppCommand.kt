/*
 * Wraps a DIAL launch as a Command<Boolean>. The action starts the launch through the given
 * DialConfig, and only once the launch reports success does a delayed post on the handler run one
 * running check. The caller's callback gets true only when that check reports the app as running.
 * A launch error is passed through unchanged, while a not-running result or a failed check each
 * produce a new BelsarioError. The default Handler() binds to the looper of the constructing
 * thread, so the check runs on that thread.
 */
package tv.belsario.repackaged

import android.os.Handler
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/*
 *   Input is Map<String, String> of parameters to be set for the launch. This command does not set any defaults; callers must provide all the parameters.
 *
 *   Sequence of operations:
 *   - launch (with given parameters)
 *   - wait for the verification delay
 *   - check once whether the app is running
 */
class LaunchAppCommand(
    private val launchParams: Map<String, String>,
    private val handler: Handler = Handler(),
    private val dialController: DialConfig
) : Command<Boolean>() {

    /**
     * This is the delay between a reported launch success and the running check, which gives the
     * app time to come up.
     */
    private val verificationDelayMs: Long = 1_000

    override fun action(callback: ICommandCallback<Boolean>?) {
        launchApp(launchParams, callback)
    }

    private fun launchApp(launchParams: Map<String, String>, callback: ICommandCallback<Boolean>?) {
        Logger.i(LOG_TAG, "Launching app with params: $launchParams")

        val connectionTimeoutMs = 5000 // 5 second timeout

        dialController.launch(
            launchParams,
            1,
            connectionTimeoutMs,
            object : ICommandCallback<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    Logger.d(LOG_TAG, "App launched successfully - scheduling verification with delay of $verificationDelayMs ms")

                    // The check is deferred, not run at once: with the 1000 ms delay it runs about
                    // one second after onSuccess, on the handler's thread.
                    handler.postDelayed({
                        verifyAppRunning(callback)
                    }, verificationDelayMs)
                }

                override fun onFailure(error: BelsarioError) {
                    Logger.w(LOG_TAG, "Launch failed: $error")
                    callback?.onFailure(error)
                }
            }
        )
    }

    private fun verifyAppRunning(callback: ICommandCallback<Boolean>?) {
        Logger.d(LOG_TAG, "Verifying app is running")
        // Only one check is made, with no retry when the app is not yet up. The true argument is
        // passed to checkRunning as it is.
        dialController.checkRunning(true, object : ICommandCallback<Boolean> {
            override fun onSuccess(isRunning: Boolean?) {
                // A null or false result counts as not running and ends the command with
                // APP_NOT_RUNNING.
                if (isRunning == true) {
                    Logger.i(LOG_TAG, "App launch verification succeeded - app is running")
                    callback?.onSuccess(true)
                } else {
                    Logger.d(LOG_TAG, "App launch verification succeeded - app is not running yet")
                    callback?.onFailure(BelsarioError("APP_NOT_RUNNING", "App not running yet"))
                }
            }

            override fun onFailure(error: BelsarioError) {
                Logger.w(LOG_TAG, "App launch verification failed - error: $error")
                // The error from checkRunning is logged but replaced by a GENERIC_ERROR, so
                // callers cannot tell verification failures apart by code.
                callback?.onFailure(BelsarioError("GENERIC_ERROR", "App launch verification failed"))
            }
        })
    }
}
