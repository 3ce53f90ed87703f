package tv.belsario.api.session

import tv.belsario.api.session.model.device.BelsarioDevice

/**
 * What BelsarioScreen tells of its device: the device information of BelsarioDevice.
 */
typealias ScreenInfo = BelsarioDevice
