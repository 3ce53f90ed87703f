package tv.belsario.homeos.discovery

import tv.belsario.api.session.model.device.BelsarioDevice

/**
 * A device that home discovery lists: the device information of BelsarioDevice.
 */
typealias HomeDevice = BelsarioDevice
