/*
 * Discovers Matter casting players and forwards each add, change or removal to
 * ServiceDiscoveryQueue as a MatterServiceInstance. The live CastingPlayer objects are kept in a
 * process-wide map that getPlayer reads by device ID. A single instance is built lazily by
 * getInstance and holds the application context. initScanPostConfig loads the interval before
 * startScan, which initializes Matter, registers the listener and starts discovery. stopScan
 * clears the running flag, cancels pending periodic work and stops discovery, and the running flag
 * decides whether periodic cycles and post-connection resumes go ahead.
 */
package tv.belsario.repackaged

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.matter.casting.core.CastingPlayer
import com.matter.casting.core.CastingPlayerDiscovery
import com.matter.casting.core.MatterCastingPlayerDiscovery
import java.util.Collections
import java.util.LinkedHashMap
import tv.belsario.config.api.ConfigManager
import tv.belsario.model.discovery.manager.DeviceCache
import tv.belsario.model.discovery.manager.ServiceDiscoveryQueue
import tv.belsario.model.discovery.scanners.Scanner
import tv.belsario.model.discovery.scanners.ScannerType
import tv.belsario.utils.JSONReader
import tv.belsario.utils.Logger

class MatterScanner private constructor(
    context: Context
) : Scanner(ScannerType.MATTER) {

    /**
     * This is always the application context, because only getInstance constructs the class; it is
     * passed to MatterInitializer on each startScan.
     */
    private val context: Context
    private val discovery: CastingPlayerDiscovery
    /**
     * The handler is bound to the main looper, so periodic cycles run on the main thread whichever
     * thread started the scan.
     */
    private val handler: Handler
    /**
     * True between startScan and stopScan; the periodic task and onConnectionFinished check it
     * before touching discovery.
     */
    private var running: Boolean = false
    private var periodicEnabled: Boolean = false
    /**
     * Milliseconds between periodic restarts, set by loadConfig; it stays zero until
     * initScanPostConfig has run.
     */
    private var intervalMillis: Long = 0L

    /**
     * The task reschedules itself: each run restarts discovery and posts itself again after
     * intervalMillis. Once running is false, a run exits without reposting.
     */
    private val periodicTask: Runnable = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            Logger.v(TAG, "Periodic discovery cycle")
            restartDiscovery()
            handler.postDelayed(this, intervalMillis)
        }
    }

    private val playerListener = object : CastingPlayerDiscovery.CastingPlayerChangeListener() {
        override fun onAdded(player: CastingPlayer) {
            Logger.i(TAG, "Player added: ${player.deviceName} [${player.deviceId}]")
            logPlayer(player)
            val service = MatterServiceInstance(player)
            // The player is stored before the service is queued, so the map already holds it when
            // the update is handed on.
            activePlayers[player.deviceId] = player
            ServiceDiscoveryQueue.updateService(service)
        }

        override fun onChanged(player: CastingPlayer) {
            Logger.i(TAG, "Player changed: ${player.deviceName} [${player.deviceId}]")
            val service = MatterServiceInstance(player)
            // If DeviceCache accepts the change as a quick update, neither the map nor the queue
            // is touched. Otherwise the player is stored again and a full update is queued.
            if (DeviceCache.getInstance().quickCheckAndUpdateService(service)) {
                Logger.v(TAG, "Quick update: ${service.mFriendlyName}")
            } else {
                activePlayers[player.deviceId] = player
                ServiceDiscoveryQueue.updateService(service)
            }
        }

        override fun onRemoved(player: CastingPlayer) {
            Logger.i(TAG, "Player removed: ${player.deviceName} [${player.deviceId}]")
            val service = MatterServiceInstance(player)
            // A removal reaches the queue as a service marked off rather than as a deletion, and
            // the player leaves the map before it is queued.
            service.setOff()
            activePlayers.remove(player.deviceId)
            ServiceDiscoveryQueue.updateService(service)
        }
    }

    init {
        this.context = context
        discovery = MatterCastingPlayerDiscovery.getInstance()
        handler = Handler(Looper.getMainLooper())
    }

    private fun loadConfig() {
        val config = ConfigManager.getInstance().json
        // Periodic discovery stays off; only the interval is read from the config.
        periodicEnabled = DEFAULT_PERIODIC
        // The interval is read in seconds with DEFAULT_INTERVAL_SECONDS as the default argument; a
        // value of 5 becomes intervalMillis 5000 below.
        val intervalSeconds = JSONReader.getInteger(
            config,
            INTERVAL_KEY,
            DEFAULT_INTERVAL_SECONDS
        )
        intervalMillis = (intervalSeconds * 1000).toLong()
        Logger.d(
            TAG,
            StringBuilder().append("Config loaded: periodic=")
                .append(periodicEnabled)
                .append(", interval=${ intervalSeconds }s").toString()
        )
    }

    private fun startDiscovery() {
        // The listener is registered first, and a registration error returns early, so discovery
        // never starts without a listener.
        val listenerError = discovery.addCastingPlayerChangeListener(playerListener)
        if (listenerError.hasError()) {
            Logger.e(
                TAG,
                StringBuilder().append("Failed to add listener - code: ")
                    .append(listenerError.errorCode)
                    .append(", message: ${ listenerError.errorMessage }").toString()
            )
            return
        }
        // DISCOVERY_TIMEOUT is passed unchanged to the library's startDiscovery.
        val discoveryError = discovery.startDiscovery(DISCOVERY_TIMEOUT)
        if (discoveryError.hasError()) {
            Logger.e(
                TAG,
                StringBuilder().append("Failed to start discovery - code: ")
                    .append(discoveryError.errorCode)
                    .append(", message: ${ discoveryError.errorMessage }").toString()
            )
            return
        }
        Logger.v(TAG, "Discovery started")
    }

    private fun stopDiscovery() {
        // The listener is removed before stopping and regardless of the stop result, so a failed
        // stop only logs a warning.
        discovery.removeCastingPlayerChangeListener(playerListener)
        val stopError = discovery.stopDiscovery()
        if (stopError.hasError()) {
            Logger.w(
                TAG,
                StringBuilder().append("Failed to stop discovery - code: ")
                    .append(stopError.errorCode)
                    .append(", message: ${ stopError.errorMessage }").toString()
            )
        } else {
            Logger.v(TAG, "Discovery stopped")
        }
    }

    /**
     * A full stop-then-start also removes and re-adds the listener, so each cycle registers it
     * exactly once.
     */
    private fun restartDiscovery() {
        Logger.v(TAG, "Restarting discovery cycle")
        stopDiscovery()
        startDiscovery()
    }

    private fun logPlayer(player: CastingPlayer) {
        // A null address list logs as null, and addresses without a host string appear as empty
        // entries.
        val addresses = player.ipAddresses?.joinToString(transform = { it.hostAddress ?: "" })
        // Vendor and product IDs are printed in hex; for example, 4660 logs as 0x1234.
        Logger.v(
            TAG,
            StringBuilder().append("Player: name=")
                .append(player.deviceName)
                .append(", id=")
                .append(player.deviceId)
                .append(", ip=$addresses")
                .append(", vendor=0x")
                .append(player.vendorId.toString(16))
                .append(", product=0x${ player.productId.toString(16) }").toString()
        )
    }

    override fun initScanPostConfig() {
        // Base setup runs first, then the Matter settings are read; startScan relies on the
        // interval set here.
        super.initScanPostConfig()
        loadConfig()
    }

    override fun startScan() {
        // Repeated startScan calls are ignored while running, so the listener is not registered
        // twice.
        if (running) {
            Logger.w(TAG, "Discovery already running")
            return
        }
        Logger.i(
            TAG,
            StringBuilder().append("Starting Matter discovery (periodic: ")
                .append(periodicEnabled)
                .append(", interval: ${ intervalMillis }ms)").toString()
        )
        // The flag is set before discovery starts, so onConnectionFinished and the periodic task
        // treat the scan as active from here on.
        running = true
        MatterInitializer.initialize(context)
        startDiscovery()
        // When periodic discovery is disabled, discovery starts once per startScan and is
        // restarted only through onConnectionFinished.
        if (periodicEnabled) {
            handler.postDelayed(periodicTask, intervalMillis)
        }
    }

    override fun startPassiveScan() {
        Logger.v(TAG, "Passive scan not applicable")
    }

    override fun stopScan() {
        if (!running) {
            return
        }
        Logger.i(TAG, "Stopping Matter discovery")
        running = false
        // Pending periodic runs are removed before discovery stops, so no queued cycle restarts it
        // afterwards.
        handler.removeCallbacks(periodicTask)
        stopDiscovery()
    }

    /** Discovery pauses while a player is being commissioned, and resumes when that ends. */
    fun onCommissioningStarted() = stopDiscovery()

    /**
     * A failed commissioning resumes discovery exactly as a finished connection does.
     */
    fun onCommissioningFailed() = onConnectionFinished()

    fun onConnectionFinished() {
        // Discovery resumes only while the scan is still running; after stopScan it stays off.
        if (running) {
            startDiscovery()
        }
    }

    companion object {
        private const val TAG: String = "MatterScanner"
        private const val DISCOVERY_TIMEOUT: Long = 35L
        private const val PERIODIC_KEY: String =
            "data.items.discoveryModule.scanners.matter.enablePeriodicDiscovery"
        private const val INTERVAL_KEY: String =
            "data.items.discoveryModule.scanners.matter.discoveryIntervalSeconds"
        private const val DEFAULT_PERIODIC: Boolean = false
        private const val DEFAULT_INTERVAL_SECONDS: Int = 5

        /**
         * Volatile, so the unlocked first read in getInstance sees a fully published scanner.
         */
        @Volatile
        private var instance: MatterScanner? = null
        /**
         * A synchronized wrapper around an insertion-ordered map keyed by device ID; the listener
         * callbacks write to it and getPlayer reads from it.
         */
        private val activePlayers: MutableMap<String, CastingPlayer> =
            Collections.synchronizedMap(LinkedHashMap())

        /**
         * Double-checked locking: the fast path returns without locking, and the second check
         * inside the lock stops two racing callers from each building a scanner.
         */
        fun getInstance(context: Context): MatterScanner {
            var localInstance = instance
            if (localInstance != null) {
                return localInstance
            }
            synchronized(this) {
                localInstance = instance
                if (localInstance == null) {
                    val app = context.applicationContext
                    localInstance = MatterScanner(app)
                    instance = localInstance
                }
                return localInstance
            }
        }

        /**
         * For callers without a Context; it throws IllegalStateException until getInstance has run
         * once.
         */
        val instanceOrThrow: MatterScanner
            get() {
                val current = instance
                if (current != null){
                    return current
                }
                throw IllegalStateException(
                    "MatterScanner is not initialized. Call getInstance(context) first."
                )
            }

        /**
         * Returns null for IDs that were never added or have been removed by onRemoved.
         */
        fun getPlayer(deviceId: String): CastingPlayer? {
            return activePlayers[deviceId]
        }
    }
}
