/*
 * Builds the key sender for a device: every sender wraps the given instance, and Roku devices get
 * it wrapped again in RokuUIKeycodeSender, which adds the extra UP and BACKSPACE sequencing.
 */
package tv.belsario.ui.presentations.views.digitalRemotes;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;

public class KeycodeSenderFactory {

    public static KeycodeSender getInstance(DeviceInstance deviceInstance) {

        // A null instance yields null, so callers must check before sending.
        if (deviceInstance == null) {
            return null;
        }

        KeycodeSender keycodeSender = new KeycodeSender();
        keycodeSender.deviceInstance = deviceInstance;

        DeviceType deviceType = deviceInstance.getDeviceType();

        switch (deviceType) {
            case ROKU:
                RokuUIKeycodeSender rokuUIKeycodeSender = new RokuUIKeycodeSender();
                rokuUIKeycodeSender.sender = keycodeSender;
                return rokuUIKeycodeSender;
            default:
                return keycodeSender;
        }
    }
}
