/*
 * Launches an app through DialController and reports success only after a delayed check confirms
 * the app is running. action calls launchApp, and a successful launch posts verifyAppRunning to
 * the handler after verificationDelayMs. verifyAppRunning then maps the check's outcome onto the
 * caller's callback. A launch error is passed through unchanged, while a negative check or a check
 * error becomes a new BelsarioError.
 */
package tv.belsario.repackaged

import android.os.Handler
import tv.belsario.utils.Command
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * The default Handler() binds to the constructing thread's Looper, so without an explicit handler
 * the command must be built on a thread that has one.
 */
class AppLaunchCommand(
    private val launchParams: Map<String, String>,
    private val handler: Handler = Handler(),
    private val dialController: DialController
) : Command<Boolean>() {
    
    companion object {
        /**
         * Wait between a successful launch and the running check.
         */
        private const val verificationDelayMs = 1000L
    }
    
    override fun action(callback: ICommandCallback<Boolean>?) {
        launchApp(launchParams, callback)
    }
    
    private fun launchApp(params: Map<String, String>, callback: ICommandCallback<Boolean>?) {
        Logger.i(LOG_TAG, "Launching app with params: $params")
        
        dialController.launch(params, 1, 5000,
            object : ICommandCallback<Boolean> {
                override fun onSuccess(result: Boolean?) {
                    Logger.d(LOG_TAG, "App launched successfully - scheduling verification with delay of $verificationDelayMs ms")
                    // The check is deferred rather than run at once, giving the app time to start;
                    // it runs on the handler's thread.
                    handler.postDelayed({
                        verifyAppRunning(callback)
                    }, verificationDelayMs)
                }
                
                override fun onFailure(error: BelsarioError) {
                    Logger.w(LOG_TAG, "Launch failed: $error")
                    callback?.onFailure(error)
                }
            })
    }
    
    private fun verifyAppRunning(callback: ICommandCallback<Boolean>?) {
        Logger.d(LOG_TAG, "Verifying app is running")
        dialController.checkAppRunning(true, object : ICommandCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                // Comparing with true treats both false and null as "not running yet".
                if (result == true) {
                    Logger.i(LOG_TAG, "App launch verification succeeded - app is running")
                    callback?.onSuccess(true)
                } else {
                    Logger.d(LOG_TAG, "App launch verification succeeded - app is not running yet")
                    callback?.onFailure(BelsarioError("APP_NOT_RUNNING", "App not running yet"))
                }
            }
            
            override fun onFailure(error: BelsarioError) {
                Logger.w(LOG_TAG, "App launch verification failed - error: $error")
                // The check's own error is only logged; the caller receives a new GENERIC_ERROR
                // instead.
                callback?.onFailure(BelsarioError("GENERIC_ERROR", "App launch verification failed"))
            }
        })
    }
}
