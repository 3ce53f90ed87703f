// Stand-in for the SSDP side of the devices on the LAN (UPnP discovery). One UDP responder on
// 127.0.0.1:1900 answers each M-SEARCH with a unicast "HTTP/1.1 200 OK" per advertised record whose
// search target matches, sent back to the searcher's own address and port. It never joins or sends
// to a multicast group: the library's scanner is pointed here with a pre-built SSDPSocket whose
// multicast address is 127.0.0.1.
package tv.belsario.stubs.tv;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsdpResponder implements Closeable {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 1900;
    public static final String SERVER = "Linux/5.10 UPnP/1.0 BelsarioStandIn/1.0";

    // Each record: search target, USN, LOCATION.
    private final List<String[]> mRecords = new CopyOnWriteArrayList<>();
    private final DatagramSocket mSocket;

    public SsdpResponder() throws IOException {
        mSocket = new DatagramSocket(new InetSocketAddress(ADDRESS, PORT));
        Thread thread = new Thread(this::run, "SsdpResponder");
        thread.setDaemon(true);
        thread.start();
    }

    /** Advertises a record; running the returned Runnable withdraws it. */
    public Runnable add(String searchTarget, String usn, String location) {
        String[] record = {searchTarget, usn, location};
        mRecords.add(record);
        return () -> mRecords.remove(record);
    }

    @Override
    public void close() {
        mSocket.close();
    }

    private void run() {
        byte[] buffer = new byte[4096];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String searchTarget = header(request, "ST");
                for (String[] record : mRecords) {
                    if (record[0].equals(searchTarget) || "ssdp:all".equals(searchTarget)) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\n"
                                + "CACHE-CONTROL: max-age=1800\r\n"
                                + "EXT:\r\n"
                                + "LOCATION: " + record[2] + "\r\n"
                                + "SERVER: " + SERVER + "\r\n"
                                + "ST: " + record[0] + "\r\n"
                                + "USN: " + record[1] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        mSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // Closed, or one reply failed: go on while the socket is open.
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }
}
