/*
 * Sends SSDP M-SEARCH requests over UDP and turns the text replies and NOTIFY announcements it
 * receives into SSDPServiceInstance objects. init creates a unicast socket for sending and for
 * reading replies and, when the configured SSDP address is multicast, a multicast socket on port
 * 1900 that joins the group; send, unicastRecv and multicastRecv each call init first if it has
 * not yet completed. Both receive methods block, then pass the datagram text to processData, which
 * reads the header values and derives the host from LOCATION. processData returns null for empty
 * input, for M-SEARCH messages and for search targets outside the accepted set. The sockets and
 * the initialized flag are shared by all methods, and close releases the sockets.
 */
package tv.belsario.model.discovery.scanners.ssdp;

import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Scanner;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.utils.Logger;

/**
 * SSDPSocket -- Implements the required UDP network communication for SSDP
 */
public class SSDPSocket {

    public static final String LOG_TAG = "SSDPSocket";
    public static final String SSDP_SOCK_LOG_TAG = "BelsarioSSDPSocket";

    public static final String SSDP_ADDR = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int MAX_SEARCH_TARGETS = 20;

    public static final String SEARCH_TARGET_ALL = "ssdp:all";
    public static final String SEARCH_TARGET_ROOT_DEVICE = "upnp:rootdevice";
    public static final String SEARCH_TARGET_LG_WEB_OS = "urn:lge-com:service:webos-second-screen:1";
    public static final String SEARCH_TARGET_LG_UDAP = "udap:rootservice";
    public static final String SEARCH_TARGET_DIAL = "urn:dial-multiscreen-org:service:dial:1";
    public static final String SEARCH_TARGET_ECP = "roku:ecp";
    public static final String SEARCH_TARGET_SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SEARCH_TARGET_SONY_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String SEARCH_TARGET_AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String SEARCH_TARGET_MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public static final String SEARCH_TARGET_CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String SEARCH_TARGET_RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String SEARCH_TARGET_WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1";

    // WIFI-WPS controller from modem/wifi router
    public static final String SEARCH_TARGET_WIFI_DEVICE = "urn:schemas-wifialliance-org:device:WFADevice:1";

    public static final String SEARCH_TARGET_MANAGEABLE_DEVICE_2 = "urn:schemas-upnp-org:device:ManageableDevice:2";
    public static final String SEARCH_TARGET_CONFIGURATION_MANAGEMENT_2 = "urn:schemas-upnp-org:service:ConfigurationManagement:2";

    /**
     * Created by init with an ephemeral port; send writes requests from it and unicastRecv reads
     * the replies that devices address back to that port.
     */
    public DatagramSocket mDatagramSocket;
    /**
     * Stays null when the configured SSDP address is not multicast, which multicastRecv turns into
     * a SocketException.
     */
    public MulticastSocket mMulticastSocket;
    public InetAddress mMulticastSSDPAddress;

    /**
     * Becomes true only once every step of init has succeeded; a throw inside init leaves it
     * false, so the next send or receive tries init again.
     */
    public boolean mInitialized = false;

    public static final String SL_NOTIFY = "NOTIFY * HTTP/1.1";
    public static final String SL_MSEARCH = "M-SEARCH * HTTP/1.1";
    public static final String SL_OK = "HTTP/1.1 200 OK";

    public static final String NEWLINE = "\r\n";

    public static final String ALIVE = "ssdp:alive";
    public static final String BYEBYE = "ssdp:byebye";

    public static final String UPDATE = "ssdp:update";
    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";
    public static final String CACHE_CONTROL = "CACHE-CONTROL";

    /*
     * Creates the client sockets and joins the SSDP multicast group.
     */
    public void init() throws IOException {
        try {
            // The unicast socket binds an ephemeral port. M-SEARCH goes out from it, so the 200 OK
            // replies come back to it and are read by unicastRecv.
            // Sockets left by an earlier failed attempt are released before new ones are made.
            close();
            // Cleared so that a non-multicast address does not keep the multicast socket closed
            // just above, and close and multicastRecv then see null.
            mMulticastSocket = null;
            mDatagramSocket = new DatagramSocket();
            mDatagramSocket.setReuseAddress(true);

            // A name that cannot be resolved throws UnknownHostException, which is an IOException
            // but not a SocketException, so it leaves init without the warning below.
            mMulticastSSDPAddress = InetAddress.getByName(ServiceAddresses.ssdpAddress());
            // A plain address (a responder on this machine) has no group to join or listen on.
            if (!mMulticastSSDPAddress.isMulticastAddress()) {
                mInitialized = true;
                return;
            }
            // Bound to the SSDP port so that NOTIFY announcements sent to the group reach
            // multicastRecv.
            mMulticastSocket = new MulticastSocket(SSDP_PORT);
            mMulticastSocket.setReuseAddress(true);
            mMulticastSocket.joinGroup(mMulticastSSDPAddress);
            mMulticastSocket.setBroadcast(true);

            mInitialized = true;
        } catch (SocketException e) {
            Logger.w(LOG_TAG, "Could not create SSDP client socket. " + e.toString());
            throw e;
        }

    }

    /*
     * Generates current M-SEARCH message
    */
    public static String getSearchMessage(String searchTarget) {
        String discoveryMessage = SSDPSocket.SL_MSEARCH + SSDPSocket.NEWLINE
                + "HOST: " + SSDPSocket.SSDP_ADDR + ":" + SSDPSocket.SSDP_PORT + SSDPSocket.NEWLINE
                + "MAN: \"ssdp:discover\"" + SSDPSocket.NEWLINE
                + "MX: " + "3" + SSDPSocket.NEWLINE
                + HEADER_ST + ": " + searchTarget + SSDPSocket.NEWLINE
                + SSDPSocket.NEWLINE; //mandatory add \r\n\r\n at the end
        return discoveryMessage;
    }

    /*
     * Sends an ssdp:discover message to the multicast group requesting responses from any
     * UPnP devices that match the searchTarget.
     * @param searchTarget  Multicast search target
     */
    public void send(String searchTarget) throws IOException {

        if (!mInitialized) {
            this.init();
        }

        try {
            String discoveryMessage = SSDPSocket.getSearchMessage(searchTarget);

            Logger.v(LOG_TAG, "Sending search message =" + discoveryMessage);

            // Encoded with the platform default charset; the message itself is plain ASCII.
            byte[] discoveryMessageBytes = discoveryMessage.getBytes();
            // Addressed to the resolved configured address rather than SSDP_ADDR, so a
            // non-multicast address receives the request directly.
            DatagramPacket discoveryPacket = new DatagramPacket(discoveryMessageBytes,
                    discoveryMessageBytes.length,
                    mMulticastSSDPAddress,
                    SSDP_PORT);
            mDatagramSocket.send(discoveryPacket);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }

    }

    /*
     * Blocking receive for unicast response.
     */
    public SSDPServiceInstance unicastRecv() throws IOException {

        if (!mInitialized) {
            this.init();
        }

        // A datagram longer than 4096 bytes is cut to the buffer size by receive, and the
        // remainder is discarded.
        byte[] data = new byte[4096];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for unicast SSDP response");
        mDatagramSocket.receive(packet);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received unicast SSDP response");

        // getLength limits the text to the bytes actually received, not the whole buffer.
        return processData(new String(packet.getData(), 0, packet.getLength()));

    }

    /*
     * Blocking receive for multicast response
     */
    public SSDPServiceInstance multicastRecv() throws IOException {

        if (!mInitialized) {
            this.init();
        }

        byte[] data = new byte[4096];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        // A plain SSDP address has no multicast socket to listen on.
        if (null == mMulticastSocket) {
            throw new SocketException("No multicast socket for a non-multicast SSDP address");
        }

        Logger.v(SSDP_SOCK_LOG_TAG, "Waiting for multicast SSDP response");
        mMulticastSocket.receive(packet);
        Logger.v(SSDP_SOCK_LOG_TAG, "Received multicast SSDP response");

        return processData(new String(packet.getData(), 0, packet.getLength()));

    }

    /*
     * Closes the client sockets and leaves the multicast group.
     */
    public void close() {

        // The unicast socket is created first in init, so when it is null no multicast socket
        // exists either.
        if (null == mDatagramSocket) {
            return;
        }

        mDatagramSocket.close();

        if (null == mMulticastSocket) {
            return;
        }

        try {
            // A failure to leave the group is only logged, so the socket is still closed
            // afterwards.
            mMulticastSocket.leaveGroup(mMulticastSSDPAddress);
        } catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }

        mMulticastSocket.close();

    }

    /**
     * Ensure received SSDP announcements are in list of recognized search targets
     *
     * @param searchTarget search target (ST or NT) of the announcement
     * @return true if the search target is recognized
     */
    @VisibleForTesting
    public boolean isValidSearchTarget(String searchTarget) {
        boolean bValidSearchTarget = false;

        // Matching is exact and case-sensitive; for example "upnp:rootdevice" and "ssdp:all" are
        // rejected even though constants exist for them.
        if (searchTarget.equals(SSDPSocket.SEARCH_TARGET_DIAL) ||
                searchTarget.equals(SSDPSocket.SEARCH_TARGET_ECP) ||
                searchTarget.equals(SSDPSocket.SEARCH_TARGET_LG_WEB_OS) ||
                searchTarget.equals(SSDPSocket.SEARCH_TARGET_MEDIA_RENDERER) ||
                searchTarget.equals(SSDPSocket.SEARCH_TARGET_SONY_SCALAR_WEB_API)) {
            bValidSearchTarget = true;
        } else {
            // Both feature flags are read from ConfigManager on every call, so a configuration
            // change affects the next message without restarting the socket.
            if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWAN") &&
                    searchTarget.equals(SSDPSocket.SEARCH_TARGET_WAN_DEVICE)) {
                bValidSearchTarget = true;
            } else if (ConfigManager.getInstance().getFeatureBooleanConfig("discoveryModule.scanners.shouldSearchForWIFI") &&
                    searchTarget.equals(SSDPSocket.SEARCH_TARGET_WIFI_DEVICE)) {
                bValidSearchTarget = true;
            }
        }

        return bValidSearchTarget;
    }

    @VisibleForTesting
    public boolean isInitialized() {
        return mInitialized;
    }

    public final SSDPServiceInstance processData(String data) {
        String firstLine;
        // Headers that are missing keep "NONE"; a message with neither ST nor NT keeps st as
        // "NONE", which fails isValidSearchTarget and yields null.
        String nts = "NONE";
        String st = "NONE";
        String usn = "NONE";
        String server = "NONE";
        String location = "NONE";
        String line, host;
        String header = "";
        String value = "";
        int iBreak = 0;

        // Trimming drops the blank line that ends the message, so an empty or whitespace-only
        // datagram has no lines and returns null.
        Scanner scanner = new Scanner(data.trim());
        if (!scanner.hasNextLine()) {
            return null;
        }
        firstLine = scanner.nextLine();

        // M-SEARCH requests from this or other clients, seen on the multicast group, are dropped;
        // the prefix match is case-sensitive.
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(LOG_TAG, "Received M-SEARCH message - ignoring.");
            return null;
        }

        // A NOTIFY is only logged here and is then parsed exactly like a 200 OK reply.
        if (firstLine.equalsIgnoreCase(SL_NOTIFY)) {
            Logger.v(LOG_TAG, "Received multicast NOTIFY");
        }

        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            iBreak = line.indexOf(':');
            if (iBreak < 0) {
                continue;
            }
            header = line.substring(0, iBreak);
            value = line.substring(iBreak + 1).trim();
            if (header.equalsIgnoreCase(HEADER_LOCATION)) {
                location = value;
            } else if (header.equalsIgnoreCase(HEADER_ST)) {
                st = value;
            } else if (header.equalsIgnoreCase(HEADER_NT)) {
                // NT from announcements and ST from replies share one field; when both appear, the
                // later line wins, as with any repeated header.
                st = value;
            } else if (header.equalsIgnoreCase(HEADER_NTS)) {
                nts = value;
            } else if (header.equalsIgnoreCase(HEADER_SERVER)) {
                server = value;
            } else if (header.equalsIgnoreCase(HEADER_USN)) {
                usn = value;
            }
        }

        // When location stays "NONE", Uri.parse gives a relative URI whose host is null, and that
        // null is passed on to the instance.
        host = Uri.parse(location).getHost();

        //
        // For debugging
        //

        Logger.v(LOG_TAG, "==========SSDP multicast message========");
        Logger.v(LOG_TAG, "firstLine:" + firstLine);
        Logger.v(LOG_TAG, "location:" + location);
        Logger.v(LOG_TAG, "st:" + st);
        Logger.v(LOG_TAG, "nts:" + nts);
        Logger.v(LOG_TAG, "usn:" + usn);
        Logger.v(LOG_TAG, "server:" + server);
        Logger.v(LOG_TAG, "ip:" + (null == host ? "null" : host));
        Logger.v(LOG_TAG, "=======================================");

        // Validation runs after the logging, so messages that are rejected still appear in the
        // log.
        if (!isValidSearchTarget(st)) {
            return null;
        }

        return new SSDPServiceInstance(st, host, server, usn, location);
    }

}
