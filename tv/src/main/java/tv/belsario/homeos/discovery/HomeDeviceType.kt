package tv.belsario.homeos.discovery

import tv.belsario.api.session.model.device.BelsarioDeviceType

/**
 * The kind of a HomeDevice: BelsarioDeviceType, with ofValue(config name).
 */
typealias HomeDeviceType = BelsarioDeviceType
