/*
 * Supplies the IP used for local reachability checks. It returns null when no allowed device is
 * cached; otherwise it returns the selected device's real IP, or the first allowed device's IP
 * when no device is selected.
 */
package tv.belsario.model.types.devices;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;

public class DeviceIpProvider implements LocalReachabilityIpProvider {

    @Nullable
    public String getInternalIp() {
        ArrayList<DeviceInstance> devices = DeviceCache.getInstance().getAllowedDeviceList();
        String deviceIp = null;
        if (devices.size() == 0) {
            return deviceIp;
        }

        // Giving first preference to selected device
        DeviceInstance device = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // The selected device is used whether or not it is in the allowed list; the list's size
        // only decides whether any IP is returned.
        if (device != null) {
            deviceIp = device.getRealIP();
        } else {
            // Choose the IP for the rest of operations from the first device found
            device = devices.iterator().next();
            if (device != null) {
                deviceIp = device.getRealIP();
            }
        }

        return deviceIp;
    }
}
