/*
 * Owns the UDP socket used for MSF discovery. init binds it and, when the configured address is a
 * multicast group, joins that group. send writes a discover query to the group address, and recv
 * reads one datagram that processData turns into an MSFServiceInstance when it is an alive
 * message. send and recv call init first when it has not yet succeeded, and the 500 ms read
 * timeout makes recv return through an exception regularly.
 */
package tv.belsario.model.discovery.scanners.samsungmsf;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.environment.ServiceAddresses;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.utils.Logger;

/**
 *
 * Implements Samsung MSF discovery using multicast technology.
 *
 */
public class MSFSocket {

    public static final String LOG_TAG = "MSFSocket";

    // Constants
    public static final String MSF_ADDR = "224.0.0.7";
    public static final int MSF_PORT = 8001;

    public static final String TYPE = "type";
    public static final String SID = "sid";

    // Members
    public MulticastSocket mMulticastSocket;
    public InetAddress mMulticastMSFAddress;
    public InetSocketAddress mMulticastGroup;
    @VisibleForTesting
    public boolean mInitialized = false;

    public void init() throws IOException {
        try {
            // The address comes from ServiceAddresses.msfAddress(), and the send target pairs it
            // with MSF_PORT.
            mMulticastMSFAddress = InetAddress.getByName(ServiceAddresses.msfAddress());
            mMulticastGroup = new InetSocketAddress(mMulticastMSFAddress, MSF_PORT);
            // A plain address (a responder on this machine) is asked from a free port, with no group.
            boolean isGroup = mMulticastMSFAddress.isMulticastAddress();
            // An earlier socket is closed before it is replaced, so a repeated init does not leave
            // it open.
            if (mMulticastSocket != null) {
                mMulticastSocket.close();
            }
            // Port 0 lets the system choose a free port.
            mMulticastSocket = new MulticastSocket(isGroup ? MSF_PORT : 0);
            // receive throws SocketTimeoutException after 500 ms without data.
            mMulticastSocket.setSoTimeout(500);
            if (isGroup) {
                mMulticastSocket.joinGroup(mMulticastMSFAddress);
            }
            // Set only after every step succeeds; a failure leaves it false, so the next send or
            // recv tries init again.
            mInitialized = true;
        } catch (SocketException e){
            Logger.w(LOG_TAG, "Could not create MSF client socket. " + e.toString());
            throw e;
        }
    }

    public void send() throws IOException {

        if (!mInitialized) {
            init();
        }

        String theCommand = "{\"type\":\"discover\"}";
        try {
            DatagramPacket sendPacket = new DatagramPacket(theCommand.getBytes(), theCommand.length(), mMulticastGroup);
            mMulticastSocket.send(sendPacket);
        } catch (IOException e){
            Logger.w(LOG_TAG, "Could not send MSF discovery request " + e.toString());
            throw e;
        }
    }

    public MSFServiceInstance recv() throws IOException {

        if (!mInitialized) {
            init();
        }

        // Bytes of a datagram beyond 4096 are discarded by receive.
        byte[] data = new byte[4096];
        DatagramPacket receivePacket = new DatagramPacket(data, data.length);
        mMulticastSocket.receive(receivePacket);

        // Only the received length is decoded, not the whole buffer.
        String response = new String(receivePacket.getData(), 0, receivePacket.getLength());

        return processData(response);
    }

    /**
     * Returns null for non-JSON text, a packet without "type", a "discover" packet and any type
     * other than "alive"; only an alive message yields an instance.
     */
    public MSFServiceInstance processData(String data) {
        JSONObject json = null;
        String type = "";
        JSONObject jdata = null;
        JSONObject jv2 = null;
        String sid = "";
        String uri = "";

        try {
            json = new JSONObject(data);
            if (json.has("type")) {
                type = json.getString("type");
            } else {
                return null;
            }

            // Discover packets are queries, not replies to them, so they carry no service.
            if (type.equalsIgnoreCase("discover")) { //ignore packet
                return null;
            } else if(type.equalsIgnoreCase("alive")) {
                Logger.v(LOG_TAG, "Received alive message =" + json.toString());

                if (json.has("data")) {
                    jdata = json.getJSONObject("data");
                    if (jdata.has("v2")) {
                        jv2 = jdata.getJSONObject("v2");
                        if (jv2.has("uri")) {
                            uri = jv2.getString("uri");
                        }
                    }
                }

                // optString gives "" when "sid" is absent, and then the URI stands in as the ID.
                sid = json.optString("sid");
                if ((sid == null) || (sid.isEmpty())) {
                    Logger.w(LOG_TAG, "SID is invalid, setting service ID to service url");
                    sid = uri;
                }

                Uri ur = Uri.parse(uri);
                String ip = ur.getHost();
                return new MSFServiceInstance(sid, ip, uri);
            }
        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException " + Log.getStackTraceString(e));
        }

        return null;
    }

    public void close() {
        if (mMulticastSocket == null)
            return;

        try {
            // The group is left only when it is a multicast address, which is the only case in
            // which init joined it.
            if (mMulticastMSFAddress.isMulticastAddress()) {
                mMulticastSocket.leaveGroup(mMulticastMSFAddress);
            }
        }  catch (IOException e) {
            Logger.w(LOG_TAG, "IOException " + e.toString());
        }

        mMulticastSocket.close();
    }

    public MulticastSocket getMulticastSocket() {
        return mMulticastSocket;
    }

    /**
     * Lets a test replace the socket; mInitialized is not changed.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setMulticastSocket(@Nullable MulticastSocket mockMulticastSocket) {
        mMulticastSocket = mockMulticastSocket;
    }

    public InetAddress getMulticastMSFAddress() {
        return mMulticastMSFAddress;
    }

    public InetSocketAddress getMulticastGroup() {
        return mMulticastGroup;
    }

    public boolean isInitialized() {
        return mInitialized;
    }
}
