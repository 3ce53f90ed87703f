package tv.belsario.api.session.model.device

import tv.belsario.model.types.devices.DeviceType

/**
 * The BelsarioDeviceType of an SDK device type, by its config name.
 */
object DeviceTypeMapper {
    @JvmStatic
    fun toBelsarioDeviceType(deviceType: DeviceType?): BelsarioDeviceType =
        BelsarioDeviceType.ofValue(deviceType?.mConfigName)
}
