package tv.belsario.repackaged

import android.content.Context
import com.matter.casting.core.CastingApp
import com.matter.casting.support.AppParameters
import com.matter.casting.support.MatterError
import tv.belsario.utils.Logger

/**
 * Helper class to initialize the Matter SDK
 */
object MatterInitializer {
    private const val TAG = "MatterInitializer"

    /**
     * Volatile, and set only after all providers are assigned, so a thread that reads true also
     * sees those provider fields.
     */
    @Volatile
    private var initialized = false

    // Provider references
    private lateinit var rotatingDeviceIdProvider: RotatingDeviceIdProvider
    private lateinit var commissionableDataProvider: CommissionableDataProvider
    private lateinit var dacProvider: DacProvider
    private lateinit var configManagerProvider: ConfigurationManagerProvider

    /**
     * Initialize the Matter SDK
     *
     * This is idempotent - safe to call multiple times.
     * Calls Matter CastingApp.initialize() and CastingApp.start().
     *
     * @param context Application or Activity context
     * @param uniqueId Optional pre-configured unique ID
     * @param passcode Optional pre-configured pairing passcode
     * @param discriminator Optional pre-configured discriminator
     * @return MatterError.NO_ERROR if successful, error code otherwise
     */
    fun initialize(
        context: Context,
        uniqueId: String? = null,
        passcode: Long? = null,
        discriminator: Int? = null
    ): MatterError {
        // Later calls return NO_ERROR and ignore their arguments, so the IDs and credentials from
        // the first successful call stay in place.
        if (initialized) {
            Logger.w(TAG, "Matter SDK already initialized")
            return MatterError.NO_ERROR
        }

        Logger.i(TAG, "Initializing Matter SDK")

        return try {
            // Create provider instances
            val deviceId = uniqueId ?: "BELSARIO_${System.currentTimeMillis()}"
            rotatingDeviceIdProvider = RotatingDeviceIdProvider(deviceId)

            // Use provided credentials or create defaults
            commissionableDataProvider = if (passcode != null && discriminator != null) {
                CommissionableDataProvider(passcode, discriminator)
            } else {
                // Create with default values
                CommissionableDataProvider()
            }

            dacProvider = DacProvider()
            // Only the application context is kept, so no Activity is held by the providers.
            configManagerProvider = ConfigurationManagerProvider(context.applicationContext)

            // Create AppParameters
            val appParameters = AppParameters(
                context.applicationContext,
                configManagerProvider,
                rotatingDeviceIdProvider,
                commissionableDataProvider,
                dacProvider
            )

            // Initialize CastingApp
            var error = CastingApp.getInstance().initialize(appParameters)
            if (error.hasError()) {
                Logger.e(
                    TAG,
                    "Failed to initialize CastingApp: error code: ${error.errorCode}, error message: ${error.errorMessage}"
                )
                // initialized stays false on failure, so a later call retries and creates every
                // provider again.
                return error
            }

            // Start CastingApp
            error = CastingApp.getInstance().start()
            if (error.hasError()) {
                Logger.e(
                    TAG,
                    "Failed to start CastingApp: error code: ${error.errorCode}, error message: ${error.errorMessage}"
                )
                return error
            }

            initialized = true
            Logger.i(TAG, "Matter SDK initialized successfully")
            MatterError.NO_ERROR
        } catch (e: Exception) {
            Logger.e(TAG, "Exception during Matter initialization: ${e.message}", e)
            // Any thrown exception maps to CHIP_ERROR_INCORRECT_STATE; its details go only to the
            // log.
            MatterError.CHIP_ERROR_INCORRECT_STATE
        }
    }

    /**
     * Get the CommissionableDataProvider instance
     * Returns null if Matter not initialized
     */
    fun getCommissionableDataProvider(): CommissionableDataProvider? {
        // Guards the lateinit field, which throws if read before assignment; after a failed
        // initialization this returns null even if the provider was created.
        if (!initialized) {
            Logger.w(TAG, "Matter SDK not initialized")
            return null
        }
        return commissionableDataProvider
    }
}
