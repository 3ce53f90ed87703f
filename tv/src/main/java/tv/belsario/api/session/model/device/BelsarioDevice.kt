package tv.belsario.api.session.model.device

import tv.belsario.model.types.devices.DeviceInstance

/**
 * The BelsarioDevice data object defines the device information
 */
data class BelsarioDevice (
        /**
         * The device id
         */
        val deviceId: String,

        /**
         * The device friendly name
         */
        val friendlyName: String,

        /**
         * The device model name
         */
        val modelName: String,

        /**
         * The device model number
         */
        val modelNumber: String?,

        /**
         * The device manufacturer
         */
        val manufacturer: String?,

        /**
         * The device type
         */
        val deviceType: BelsarioDeviceType?
) {

  // Creates a BelsarioDevice from the SDK's internal device instance
  constructor(deviceInstance: DeviceInstance) : this(
          deviceInstance.mBelsarioUniqueDeviceID,
          deviceInstance.mFriendlyName,
          deviceInstance.mModelName,
          deviceInstance.mModelNumber,
          deviceInstance.mManufacturer,
          DeviceTypeMapper.toBelsarioDeviceType(deviceInstance.deviceType)
  )

  /**
   * Replaces the data class toString, labelling the output Device( rather than BelsarioDevice(.
   */
  override fun toString(): String {
    val sb = StringBuilder()
    sb.append("Device(deviceId='").append(deviceId).append("', ")
    sb.append("friendlyName='").append(friendlyName).append("', ")
    sb.append("modelName='").append(modelName).append("', ")
    // Nullable fields are written without quotes, and StringBuilder appends a null as the text
    // null.
    sb.append("modelNumber=").append(modelNumber).append(", ")
    sb.append("manufacturer=").append(manufacturer).append(", ")
    sb.append("deviceType=").append(deviceType).append(")")

    return sb.toString()
  }
}
