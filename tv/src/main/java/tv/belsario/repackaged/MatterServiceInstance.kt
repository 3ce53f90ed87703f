/*
 * Wraps a Matter CastingPlayer as a ServiceInstance of type MATTER, copying the player's identity,
 * address and discovery fields into inherited and own fields. The player constructor fills
 * everything through updateFrom and marks the service on, the copy constructor and copyFrom
 * duplicate another instance, and the JSON methods extend the base serialization with seven extra
 * keys. The CastingPlayer itself is held in memory only, so an instance restored from JSON has its
 * fields but no player.
 */
package tv.belsario.repackaged

import com.matter.casting.core.CastingPlayer
import org.json.JSONObject
import tv.belsario.model.types.devices.DeviceType
import tv.belsario.model.types.services.ServiceInstance
import tv.belsario.model.types.services.ServiceType
import tv.belsario.utils.Logger

class MatterServiceInstance : ServiceInstance {
    /**
     * Set by updateFrom and copyFrom, and null after the no-argument constructor or when the
     * fields come from JSON.
     */
    var player: CastingPlayer? = null
    var hostName: String = UNKNOWN
    var instanceName: String = UNKNOWN
    var port: Int = 0
    var vendorId: Int = 0
    var productId: Int = 0
    var deviceTypeId: Long = 0L
    var supportsPasscode: Boolean = false

    /**
     * Leaves every own field at its default until copyFrom or fromJSONObject fills it.
     */
    constructor() : super() {
        mServiceType = ServiceType.MATTER
    }

    constructor(player: CastingPlayer) : super() {
        mServiceType = ServiceType.MATTER
        updateFrom(player)
    }

    /**
     * The player reference is shared rather than duplicated, so both instances point to the same
     * CastingPlayer.
     */
    constructor(copy: MatterServiceInstance) : super() {
        copyFrom(copy)
    }

    /**
     * ipAddress is the first address only, or UNKNOWN when there is none. It is assigned before
     * updateAddress runs.
     */
    private fun updateFrom(player: CastingPlayer) {
        this.player = player
        // The device ID serves as both the device ID and the unique ID, so two players with the
        // same ID are treated as one service.
        mDeviceID = player.deviceId
        mBelsarioUniqueID = player.deviceId
        mFriendlyName = player.deviceName ?: UNKNOWN
        // A null list, an empty list or a first address without a host address all give UNKNOWN,
        // and later addresses are ignored.
        mInternalIP = player.ipAddresses?.firstOrNull()?.hostAddress ?: UNKNOWN
        setIPAsDeviceMapID()
        hostName = player.hostName ?: UNKNOWN
        instanceName = player.instanceName ?: UNKNOWN
        port = player.port
        vendorId = player.vendorId
        productId = player.productId
        deviceTypeId = player.deviceType
        supportsPasscode = player.supportsCommissionerGeneratedPasscode
        // Set before updateLabel and updateState are called, as every other field is.
        mManufacturer = manufacturerFor(vendorId)
        // Each instance built from a player starts as on, so MatterScanner's onRemoved must call
        // setOff after construction to report a removal.
        setOn()
        Logger.v(
            TAG,
            StringBuilder().append("Updated from CastingPlayer: ")
                .append(mFriendlyName)
                .append(" [")
                .append(mDeviceID)
                .append("] manufacturer=")
                .append(mManufacturer)
                .append(" vendorId=0x")
                .append(vendorId.toString(16))
                .append(" productId=0x${ productId.toString(16) }").toString()
        )
    }

    /**
     * Only the two listed vendor IDs map to "Amazon"; every other ID gives UNKNOWN.
     */
    private fun manufacturerFor(vendorId: Int): String {
        // For example, vendorId 4631 gives "Amazon", while 12345 gives UNKNOWN.
        return if (vendorId == AMAZON_VENDOR_ID_1 || vendorId == AMAZON_VENDOR_ID_2){
            MANUFACTURER_AMAZON
        }else {
            UNKNOWN
        }
    }

    fun copyFrom(copy: MatterServiceInstance) {
        // Base fields are copied first through super.update, then the seven own fields, with
        // player copied by reference.
        super.update(copy)
        player = copy.player
        hostName = copy.hostName
        instanceName = copy.instanceName
        port = copy.port
        vendorId = copy.vendorId
        productId = copy.productId
        deviceTypeId = copy.deviceTypeId
        supportsPasscode = copy.supportsPasscode
    }

    /**
     * Returns FIRETV for every vendor and product; the IDs are only logged.
     */
    override fun inferDeviceType(): DeviceType {
        Logger.d(
            TAG,
            StringBuilder().append("Always inferring device type as FireTV. Vendor ID: 0x")
                .append(vendorId.toString(16))
                .append(", Product ID: 0x${ productId.toString(16) }").toString()
        )
        return DeviceType.FIRETV
    }

    override fun toShortString(): String {
        // Fields are joined by single spaces, and the vendor and product IDs print in decimal
        // here, unlike the hex used in the log lines.
        return "$mServiceType $mDeviceID $mFriendlyName $mInternalIP $vendorId $productId"
    }

    /**
     * On a failed put the exception is logged, and the JSON returned holds the keys written up to
     * that point.
     */
    override fun toJSONObject(): JSONObject {
        // Own keys are added to the base object, so a key here with the same name as a base key
        // would overwrite it.
        val json: JSONObject = super.toJSONObject()
        try {
            json.put(HOST_NAME_KEY, hostName)
            json.put(INSTANCE_NAME_KEY, instanceName)
            json.put(PORT_KEY, port)
            json.put(VENDOR_ID_KEY, vendorId)
            json.put(PRODUCT_ID_KEY, productId)
            json.put(DEVICE_TYPE_ID_KEY, deviceTypeId)
            json.put(PASSCODE_KEY, supportsPasscode)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to serialize: ${ e.message }")
        }
        return json
    }

    /**
     * Missing keys fall back to UNKNOWN, 0 or false. player is never restored, so it stays null on
     * an instance built from JSON.
     */
    override fun fromJSONObject(json: JSONObject) {
        super.fromJSONObject(json)
        try {
            // The defaults match the field initializers, so a missing key leaves a value equal to
            // that of a freshly constructed instance.
            hostName = json.optString(HOST_NAME_KEY, UNKNOWN)
            instanceName = json.optString(INSTANCE_NAME_KEY, UNKNOWN)
            port = json.optInt(PORT_KEY, 0)
            vendorId = json.optInt(VENDOR_ID_KEY, 0)
            productId = json.optInt(PRODUCT_ID_KEY, 0)
            deviceTypeId = json.optLong(DEVICE_TYPE_ID_KEY, 0L)
            supportsPasscode = json.optBoolean(PASSCODE_KEY, false)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to deserialize: ${ e.message }")
        }
    }

    /**
     * PASSCODE_KEY differs from its field name, so JSON readers must use
     * "supportsCommissionerGeneratedPasscode" rather than "supportsPasscode".
     */
    companion object {
        private const val TAG: String = "MatterServiceInstance"
        private const val HOST_NAME_KEY: String = "hostName"
        private const val INSTANCE_NAME_KEY: String = "instanceName"
        private const val PORT_KEY: String = "port"
        private const val VENDOR_ID_KEY: String = "vendorId"
        private const val PRODUCT_ID_KEY: String = "productId"
        private const val DEVICE_TYPE_ID_KEY: String = "deviceTypeId"
        private const val PASSCODE_KEY: String = "supportsCommissionerGeneratedPasscode"
        private const val AMAZON_VENDOR_ID_1: Int = 65521
        private const val AMAZON_VENDOR_ID_2: Int = 4631
        private const val AMAZON_VENDOR_ID_3: Int = 32769
        private const val MANUFACTURER_AMAZON: String = "Amazon"
    }
}
