/*
 * Routes each device operation (pairing, install check, app store launch, running check, app
 * launch) to one of up to three backends, chosen fresh on every call. resolveProtocol walks a
 * preference list, taken from the device config's operationDelegation or else from built-in
 * defaults, and picks the first protocol whose prerequisite holds: Matter needs API 24+ and a
 * Matter service, DIAL needs a DIAL service, and Fling needs a non-empty app store ID. Getter
 * properties map the chosen name to a lazily built Matter controller or DIAL config, or to a newly
 * built app store request. Public methods forward to that object, or fail the callback with a
 * generic error when none is found.
 */
package tv.belsario.repackaged

import android.os.Build
import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.model.controllers.devices.base.IAppConnectionController.IAppConnectionCallback as DisconnectionCallback
import tv.belsario.model.controllers.devices.implementations.FireTVController as BaseController
import tv.belsario.model.types.devices.AllowedDeviceFilter
import tv.belsario.model.types.devices.DeviceInstance
import tv.belsario.model.types.services.SSDPServiceInstance as DialService
import tv.belsario.model.types.services.ServiceType
import tv.belsario.utils.ICommandCallback
import tv.belsario.utils.JSONReader
import tv.belsario.utils.Logger
import tv.belsario.utils.BelsarioError

/**
 * Unified Fire TV controller that can utilize DIAL and/or Matter
 * and/or Fling based on available services and configuration.
 *
 * This controller dynamically selects the appropriate communication protocol
 * for each operation based on available services and configuration preferences.
 */
class FireTvUnifiedController(deviceInstance: DeviceInstance) : BaseController(deviceInstance) {
    companion object {
        private const val TAG = "FireTVUnifiedController"

        /** MatterController requires API level 24 or higher */
        private const val MIN_MATTER_API_LEVEL = Build.VERSION_CODES.N  // API level 24
    }

    /**
     * Read once at construction from the device type. It supplies the delegation map, the JSON
     * options, the package name, the vendor ID, the DIAL name, the app store ID and the app store
     * filters.
     */
    private val config: ScreenDeviceConfig = deviceInstance.deviceType.deviceConfig

    // Operation -> Protocol delegation configuration
    private val operationDelegation: Map<String, List<String>> = config.operationDelegation

    /**
     * Fallback preference order, earliest first. For "appInstallCheck" on a device with both
     * services, "dial" wins; with only a Matter service on API 24+, "matter" is picked. Keys must
     * match the strings the getters pass to resolveProtocol.
     */
    private val defaultProtocols: Map<String, List<String>> = mapOf(
        "pairing" to listOf("matter"),
        "appInstallCheck" to listOf("dial", "matter"),
        "launchAppStore" to listOf("matter", "fling"),
        "appRunningCheck" to listOf("dial", "matter"),
        "launchApp" to listOf("dial", "matter")
    )

    // Cached service-specific controllers - instantiate once and reuse
    private val matterController: MatterController? by lazy {
        // Runs once, on first access, and Kotlin's lazy caches the result even when it is null. If
        // no Matter service is present at that first access, this stays null for the life of the
        // instance, even though matterService itself is re-read on each call.
        val matterService = this.matterService
        if (matterService == null) {
            return@lazy null
        }

        // MatterController is only available on API level 24+
        val sdkInt = android.os.Build.VERSION.SDK_INT
        // Repeats the API-level gate so that reaching this property directly still never
        // constructs a MatterController below API 24.
        if (sdkInt < MIN_MATTER_API_LEVEL) {
            Logger.d(
                TAG,
                "MatterController unavailable: API level $sdkInt < $MIN_MATTER_API_LEVEL"
            )
            return@lazy null
        }

        // This key and the next one, with the same defaults (true and 30), are also read by
        // dialConfig, so both backends get the same launch-verification settings.
        val shouldVerifyAppLaunch = JSONReader.getBoolean(
            config.mJson,
            "controllerInfo.shouldVerifyAppLaunch",
            true
        )

        val appLaunchVerificationMaxAttempts = JSONReader.getInteger(
            config.mJson,
            "controllerInfo.appLaunchVerificationMaxAttempts",
            30
        )

        // These two options are scoped under controllerInfo.matterController and apply only to the
        // Matter path; their defaults here are false and 0.
        val shouldWaitForSuccessAfterFailure = JSONReader.getBoolean(
            config.mJson,
            "controllerInfo.matterController.shouldWaitForSuccessAfterFailure",
            false
        )

        val waitTimeInMillisForSuccessAfterFailure = JSONReader.getInteger(
            config.mJson,
            "controllerInfo.matterController.waitTimeInMillisForSuccessAfterFailure",
            0
        )

        Logger.d(
            TAG,
            "Config values: shouldVerifyAppLaunch=$shouldVerifyAppLaunch, " +
            "appLaunchVerificationMaxAttempts=$appLaunchVerificationMaxAttempts, " +
            "shouldWaitForSuccessAfterFailure=$shouldWaitForSuccessAfterFailure, " +
            "waitTimeInMillisForSuccessAfterFailure=$waitTimeInMillisForSuccessAfterFailure"
        )

        // The arguments are positional and include two Booleans and two Ints. Swapping values of
        // the same type would still compile but would silently exchange their meanings.
        MatterController(
            matterService,
            config.mPackageName,
            config.mVendorId.toInt(),
            shouldVerifyAppLaunch,
            appLaunchVerificationMaxAttempts,
            shouldWaitForSuccessAfterFailure,
            waitTimeInMillisForSuccessAfterFailure
        )
    }

    /**
     * Re-read from mServices on every access. The type check yields null both when the entry is
     * missing and when it holds some other service type.
     */
    private val matterService: MatterServiceInstance?
        get() {
            val service = mDeviceInstance.mServices[ServiceType.MATTER]
            return if (service is MatterServiceInstance) service else null
        }

    /**
     * Same lookup as matterService, for the DIAL entry, which must be an SSDPServiceInstance
     * (imported here as DialService).
     */
    private val dialService: DialService?
        get() {
            val service = mDeviceInstance.mServices[ServiceType.DIAL]
            return if (service is DialService) service else null
        }

    /**
     * Cached once like matterController, null included: if DIAL is absent at first use, it stays
     * null for this instance.
     */
    private val dialConfig: DialConfig? by lazy {
        val dialService = this.dialService
        if (dialService == null) return@lazy null

        DialConfig(
            config.mDialName,
            dialService,
            JSONReader.getBoolean(
                config.mJson,
                "controllerInfo.shouldVerifyAppLaunch",
                true
            ),
            JSONReader.getInteger(
                config.mJson,
                "controllerInfo.appLaunchVerificationMaxAttempts",
                30
            )
        )
    }

    /**
     * Every access re-runs resolveProtocol, so the choice follows the current service set; only
     * the Matter and DIAL objects underneath are cached. Pairing maps only "matter", so any other
     * resolved name gives null.
     */
    private val pairingController: PairingController?
        get() {
            val protocol = resolveProtocol("pairing") ?: return null
            return when (protocol) {
                "matter" -> matterController
                else -> null
            }
        }

    /**
     * If resolveProtocol returns a name this when does not handle (for example "fling" placed in
     * the configured list), the result is null. Later entries in the list are not tried.
     */
    private val appInstallController: AppInstallController?
        get() {
            val protocol = resolveProtocol("appInstallCheck") ?: return null
            return when (protocol) {
                "matter" -> matterController
                "dial" -> dialConfig
                else -> null
            }
        }

    /**
     * The "fling" branch builds a new AppStoreLaunchRequest on each access rather than caching
     * one.
     */
    private val appStoreController: AppStoreController?
        get() {
            val protocol = resolveProtocol("launchAppStore") ?: return null
            return when (protocol) {
                "matter" -> matterController
                "fling" -> buildAppStoreRequest()
                else -> null
            }
        }

    /**
     * Same mapping as the install check: "matter" or "dial", anything else null.
     */
    private val appRunningController: AppRunningController?
        get() {
            val protocol = resolveProtocol("appRunningCheck") ?: return null
            return when (protocol) {
                "matter" -> matterController
                "dial" -> dialConfig
                else -> null
            }
        }

    /**
     * The launch path resolves its protocol separately from appRunningController, so the running
     * check and the launch may use different backends.
     */
    private val launchController: LaunchController?
        get() {
            val protocol = resolveProtocol("launchApp") ?: return null
            return when (protocol) {
                "matter" -> matterController
                "dial" -> dialConfig
                else -> null
            }
        }

    /**
     * Build an AppStoreLaunchRequest from the device name and configured app store ID.
     */
    private fun buildAppStoreRequest(): AppStoreLaunchRequest? {
        // Duplicates the Fling availability test, so a direct call without an app store ID returns
        // null instead of a request with an empty ID.
        if (!hasAppStoreId()) {
            return null
        }
        
        // Use the device's friendly name
        val friendlyName = mDeviceInstance.mFriendlyName
        return AppStoreLaunchRequest(friendlyName, config.mAppStoreId)
    }

    /**
     * Resolve the protocol to use for the given operation based on configuration and availability.
     */
    private fun resolveProtocol(operation: String): String? {
        // The elvis chain replaces only a missing (null) entry. A configured empty list is kept as
        // is, so it does not fall back to the defaults; it reaches the warning below and returns
        // null.
        val preferenceOrder = operationDelegation[operation] ?: defaultProtocols[operation] ?: emptyList()

        if (preferenceOrder.isEmpty()) {
            Logger.w(TAG, "No protocol configuration for operation: $operation")
            return null
        }

        // First available wins. For example, a pairing list of ["fling", "matter"] with an app
        // store ID set picks "fling", which pairingController then turns into null.
        for (protocol in preferenceOrder) {
            if (isProtocolAvailable(protocol)) {
                Logger.v(TAG, "Selected protocol '$protocol' for operation '$operation'")
                return protocol
            }
        }

        Logger.w(TAG, "No available protocol found for operation: $operation")
        return null
    }

    /**
     * Check if a specific protocol is available based on service presence and SDK version.
     */
    private fun isProtocolAvailable(protocol: String): Boolean {
        // Unknown or misspelled protocol names evaluate to false, so resolveProtocol skips them.
        return when (protocol) {
            "matter" -> isMatterAvailable()
            "dial" -> hasDialService()
            "fling" -> hasAppStoreId() // Fling availability based on app store ID
            else -> false
        }
    }

    /**
     * Check if Matter protocol is available.
     * Matter requires:
     * 1. API level 24+ (Android 7.0 Nougat)
     * 2. MatterServiceInstance to be discovered
     */
    private fun isMatterAvailable(): Boolean {
        // Matter availability is the API gate first, then service presence; both must pass.
        val sdkInt = android.os.Build.VERSION.SDK_INT
        if (sdkInt < MIN_MATTER_API_LEVEL) {
            Logger.d(TAG, "Matter unavailable: API level $sdkInt < $MIN_MATTER_API_LEVEL")
            return false
        }
        return hasMatterService()
    }

    private fun hasMatterService(): Boolean = matterService != null

    private fun hasDialService(): Boolean = dialService != null

    /**
     * Fling availability depends only on this ID being non-empty. No Fling service is looked up.
     */
    private fun hasAppStoreId(): Boolean = config.mAppStoreId.isNotEmpty()

    /**
     * Every "no backend" failure shares the GENERIC_ERROR code; only the message names the
     * operation.
     */
    private fun createUnavailableError(operation: String): BelsarioError =
        BelsarioError.newError("GENERIC_ERROR", "No available protocol for operation: $operation")

    /**
     * Get a comma-separated string of active service names for logging.
     */
    private fun getServiceNames(): String {
        // Lists the service types that are present, for logging only; it does not filter by
        // availability.
        return mDeviceInstance.mServices.keys.joinToString(", ") { it.name }
    }

    /**
     * Get a comma-separated string of configured protocols for the given operation for logging.
     */
    private fun getProtocolNames(operation: String): String {
        // Uses the same lookup chain as resolveProtocol but reports the configured list, not the
        // protocols that are actually available.
        val preferenceOrder = operationDelegation[operation] ?: defaultProtocols[operation] ?: emptyList()
        return if (preferenceOrder.isNotEmpty()) {
            preferenceOrder.joinToString(", ")
        } else {
            "None"
        }
    }

    /**
     * Each read of pairingController resolves the protocol again, so this method resolves it three
     * times: in the log, in the assignment, and through the controller's requiresPairing calls.
     */
    override fun requiresPairing(): Boolean {
        Logger.d(TAG, "requiresPairing(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("pairing")}")

        Logger.d(TAG, "requiresPairing(): controller=$pairingController")
        val controller = pairingController

        // With no Matter-capable backend, the device is reported as not needing pairing, rather
        // than as an error.
        if (controller == null) {
            return false // No pairing controller available
        }

        Logger.d(TAG, "requiresPairing(): requiresPairing=${controller.requiresPairing()}")
        return controller.requiresPairing()
    }

    /**
     * Returns 0 when no pairing backend resolves.
     */
    fun getPairingTimeout(): Int {
        val controller = pairingController
        return controller?.getPairingTimeout() ?: 0
    }

    override fun checkPairing(
        callback: ICommandCallback<Boolean>
    ) {
        Logger.d(TAG, "checkPairing(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("pairing")}")

        // Resolved once into a local variable, so the null check and the call use the same object.
        val controller = pairingController
        if (controller != null) {
            Logger.d(TAG, "Checking pairing using controller: $controller")
            controller.checkPairing(callback)
        } else {
            Logger.d(TAG, "No pairing controller available")
            callback.onFailure(createUnavailableError("pairing"))
        }
    }

    override fun confirmPairing(
        pinCode: String,
        callback: ICommandCallback<Boolean>
    ) {
        Logger.d(TAG, "confirmPairing(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("pairing")}")

        val controller = this.pairingController
        if (controller != null) {
            Logger.d(TAG, "Confirming pairing using controller: $controller")
            controller.confirmPairing(pinCode, callback)
        } else {
            Logger.d(TAG, "No pairing controller available")
            callback.onFailure(createUnavailableError("pairing"))
        }
    }

    /**
     * Returns true unconditionally, without consulting protocol availability.
     */
    fun canLaunchApp(): Boolean {
        return true
    }

    override fun isAppInstalled(callback: ICommandCallback<Boolean>) {
        Logger.d(TAG, "isAppInstalled(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("appInstallCheck")}")

        val controller = appInstallController
        if (controller != null) {
            Logger.d(TAG, "Checking app install using controller: $controller")
            controller.isAppInstalled(callback)
        } else {
            Logger.d(TAG, "No install check controller available")
            callback.onFailure(createUnavailableError("appInstallCheck"))
        }
    }

    /**
     * When filters are configured, the result is true if any discovered service matches them. When
     * the filters are null or empty, it falls back to Matter availability only. With no filters, a
     * device that has only DIAL and an app store ID therefore returns false here, even though
     * launchAppStore would resolve to Fling.
     */
    override fun canLaunchAppStore(): Boolean {
        // Check if we have gating filters configured
        val filters = config.canLaunchAppStoreFilters
        if (!filters.isNullOrEmpty()) {
            val matches = mDeviceInstance.mServices.values.any { AllowedDeviceFilter.doesServiceMatchFilters(it, filters) }
            Logger.d(TAG, "canLaunchAppStore: filter-based evaluation = $matches")
            return matches
        }
        
        // Fallback: Matter availability
        val matterAvailable = isMatterAvailable()
        Logger.d(TAG, "canLaunchAppStore: Matter-based evaluation = $matterAvailable")
        return matterAvailable
    }

    override fun launchAppStore(
        callback: ICommandCallback<Boolean>
    ) {
        Logger.d(TAG, "launchAppStore(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("launchAppStore")}")

        // The backend is chosen by the "launchAppStore" order: Matter by default, then a Fling
        // request if an app store ID exists.
        val controller = this.appStoreController
        if (controller != null) {
            Logger.d(TAG, "Launching app store using controller: $controller")
            controller.launchAppStore(callback)
        } else {
            Logger.d(TAG, "No install controller available")
            callback.onFailure(createUnavailableError("launchAppStore"))
        }
    }

    /**
     * Reports ready immediately without contacting the device.
     */
    fun checkAppStoreReady(callback: ICommandCallback<Boolean>) {
        callback.onSuccess(true)
    }

    fun cancelAppLaunch(callback: ICommandCallback<Boolean>) {
        // For unified controller, we don't perform any operation
    }

    /**
     * Polling reuses the install-check backend, chosen by the "appInstallCheck" preference list.
     */
    override fun pollAppInstalled(callback: ICommandCallback<Boolean>) {
        Logger.d(TAG, "pollAppInstalled(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("appInstallCheck")}")

        val controller = this.appInstallController
        if (controller != null) {
            Logger.d(TAG, "Polling app install using controller: $controller")
            controller.pollAppInstalled(callback)
        } else {
            Logger.d(TAG, "No install controller available")
            callback.onFailure(createUnavailableError("pollAppInstalled"))
        }
    }

    /**
     * The outcome reaches the caller only through the callback; launchApp relies on it to decide
     * whether to launch.
     */
    override fun isAppRunning(callback: ICommandCallback<Boolean>) {
        Logger.d(TAG, "isAppRunning(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("appRunningCheck")}")

        val controller = this.appRunningController
        if (controller != null) {
            Logger.d(TAG, "Checking app running status using controller: $controller")
            controller.isAppRunning(callback)
        } else {
            Logger.d(TAG, "No running status controller available")
            callback.onFailure(createUnavailableError("appRunningCheck"))
        }
    }

    /**
     * Returns true at once; the real outcome arrives later through disconnectionCallback. The flow
     * is: check whether the app is running, then either report success, report APP_NOT_RUNNING
     * when checkOnly is set, or launch.
     */
    override fun launchApp(params: HashMap<String, String>?, checkOnly: Boolean, disconnectionCallback: DisconnectionCallback?): Boolean {
        // First step to see if app is running
        isAppRunning(object : ICommandCallback<Boolean> {
            override fun onSuccess(isRunning: Boolean) {

                if (isRunning) {
                    // App is running
                    Logger.d(TAG, "App is already running")

                    if (disconnectionCallback != null) {
                        disconnectionCallback.onConnectionSuccess()
                    }
                } else {

                    // With checkOnly set and the app not running, the launch is skipped and the
                    // caller gets an APP_NOT_RUNNING failure.
                    if (checkOnly) {
                        disconnectionCallback?.onConnectionFailure(
                            BelsarioError.newError(
                                "APP_NOT_RUNNING",
                                "Screen app is not running"
                            )
                        )
                        return
                    }

                    // Not running, launch the app
                    Logger.d(TAG, "App is not running; launching it")
                    launchAppWithController(params, disconnectionCallback)
                }
            }

            // A failed running check is forwarded as a connection failure, and no launch is
            // attempted.
            override fun onFailure(error: BelsarioError) {
                Logger.v(TAG, "Could not check if app is running")
                if (disconnectionCallback != null) {
                    disconnectionCallback.onConnectionFailure(error)
                }
            }
        })

        return true
    }

    /**
     * Reached only after the running check reports that the app is not running and checkOnly is
     * false.
     */
    private fun launchAppWithController(params: HashMap<String, String>?, disconnectionCallback: DisconnectionCallback?) {
        Logger.d(TAG, "launchApp(): services available: ${getServiceNames()}. Protocols configured: ${getProtocolNames("launchApp")}")

        val controller = this.launchController
        if (controller != null) {
            Logger.d(TAG, "Launching app using controller: $controller")
            // Add device ID to params
            if (params != null) {
                // Writes into the caller's map in place, so the caller sees the added "deviceid"
                // entry. Null params are passed on without a device ID.
                params["deviceid"] = mDeviceInstance.mBelsarioUniqueDeviceID
            }
            // The launch result is adapted from ICommandCallback into the disconnection callback's
            // success or failure calls.
            controller.launchApp(params, object : ICommandCallback<Boolean> {
                override fun onSuccess(obj: Boolean) {
                    handleLaunchResult(obj, disconnectionCallback)
                }

                override fun onFailure(error: BelsarioError) {
                    Logger.d(TAG, "App launch failed: ${error.message}")
                    if (disconnectionCallback != null) {
                        disconnectionCallback.onConnectionFailure(error)
                    }
                }
            })
        } else {
            Logger.d(TAG, "No launch controller available")
            if (disconnectionCallback != null) {
                disconnectionCallback.onConnectionFailure(createUnavailableError("launchApp"))
            }
        }
    }

    /**
     * Called only from the launch controller's onSuccess path. It reports success through the
     * disconnection callback when one was given.
     */
    private fun handleLaunchResult(obj: Boolean, disconnectionCallback: DisconnectionCallback?) {
        // App launched successfully
        Logger.d(TAG, "App launch successful")
        if (disconnectionCallback != null) {
            disconnectionCallback.onConnectionSuccess()
        }
    }
}
