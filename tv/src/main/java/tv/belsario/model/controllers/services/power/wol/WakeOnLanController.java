package tv.belsario.model.controllers.services.power.wol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.utils.Logger;

/**
 * Wakes a device with a Wake-on-LAN magic packet (6 bytes of 0xFF, then the device's MAC address 16
 * times) sent over UDP to the discard port of the address that the setting
 * ServiceAddresses.wakeOnLanAddress() names.
 */
public class WakeOnLanController {

    public static final String LOG_TAG = "WakeOnLanController";

    public static final int WOL_PORT = 9;

    /**
     * Only a type that can be powered on, with a known MAC address.
     */
    public boolean canPowerOn(DeviceInstance deviceInstance) {
        return deviceInstance.getDeviceType().mCanBePoweredOn && getMACAddress(deviceInstance) != null;
    }

    /**
     * Sends one magic packet and returns whether it went out. It blocks, so it runs off the UI
     * thread.
     */
    public boolean cmdPowerOn(DeviceInstance deviceInstance) {
        byte[] mac = getMACAddress(deviceInstance);
        if (mac == null) {
            Logger.w(LOG_TAG, "No MAC address to wake " + deviceInstance.mFriendlyName);
            return false;
        }

        byte[] packet = new byte[6 + 16 * mac.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int i = 6; i < packet.length; i += mac.length) {
            System.arraycopy(mac, 0, packet, i, mac.length);
        }

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetAddress address = InetAddress.getByName(ServiceAddresses.wakeOnLanAddress());
            socket.send(new DatagramPacket(packet, packet.length, address, WOL_PORT));
            return true;
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Could not send the magic packet: " + e.getMessage());
            return false;
        }
    }

    /**
     * The MAC address that a Sony TV reported for Wake-on-LAN, else the device's own; null when
     * neither is a MAC address.
     */
    public final byte[] getMACAddress(DeviceInstance deviceInstance) {
        String mac = deviceInstance.mMacAddress;
        ServiceInstance scalarService = deviceInstance.mServices.get(ServiceType.SONY_SCALAR_WEB_API);
        if (scalarService != null && scalarService.mMACAddress != null) {
            mac = scalarService.mMACAddress;
        }
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) {
            return null;
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        return bytes;
    }
}
