package tv.belsario.repackaged

import android.os.Handler
import android.os.Looper
import tv.belsario.model.controllers.services.dial.DIALController
import tv.belsario.model.controllers.services.dial.DialLaunchAppCommand
import tv.belsario.model.types.services.SSDPServiceInstance
import tv.belsario.utils.ICommandCallback

/**
 * FireTvUnifiedController's DIAL path: the DIALController of the device's DIAL app. When
 * shouldVerify is set and more than one attempt is allowed, a launch counts only once the app is
 * seen running (LaunchAppCommand), and is tried again until it runs or the attempts are spent.
 */
class DialConfig(
    dialName: String,
    dialService: SSDPServiceInstance,
    private val shouldVerify: Boolean,
    private val maxAttempts: Int
) : DIALController(dialName, dialService), AppInstallController, AppRunningController, LaunchController {

    override fun supportsAppInstallCheck(): Boolean = true

    override fun isAppInstalled(callback: ICommandCallback<Boolean>) = cmdIsAppAvailable(callback)

    override fun pollAppInstalled(callback: ICommandCallback<Boolean>) = cmdPollAppInstalled(callback)

    override fun isAppRunning(callback: ICommandCallback<Boolean>) = cmdIsAppRunning(callback)

    override fun launchApp(launchData: Map<String, String>?, callback: ICommandCallback<Boolean>) {
        val params = launchData ?: emptyMap()
        if (shouldVerify && maxAttempts > 1) {
            LaunchAppCommand(params, Handler(Looper.getMainLooper()), this).setRetries(maxAttempts - 1).execute(callback)
        } else {
            cmdLaunchApp(params, callback)
        }
    }

    /** One DIAL launch, tried again retries times after a failure, within timeoutMs. */
    fun launch(params: Map<String, String>, retries: Int, timeoutMs: Int, callback: ICommandCallback<Boolean>) {
        @Suppress("UNCHECKED_CAST")
        (DialLaunchAppCommand(mDIALAppName, mDIALServiceInstance.mControlURL, params) as tv.belsario.utils.Command<Boolean>)
            .setRetries(retries).setTimeout(timeoutMs.toLong()).execute(callback)
    }

    /** Whether the app runs; bypassCache asks the device even while the cached state is fresh. */
    fun checkRunning(bypassCache: Boolean, callback: ICommandCallback<Boolean>) {
        if (bypassCache) {
            mAppStateUpdateTimeMS = -1
        }
        cmdIsAppRunning(callback)
    }
}
