// Stand-in for the SSDP side of the devices on the LAN (UPnP discovery). One UDP responder on
// 127.0.0.1:1900 answers each M-SEARCH with a unicast "HTTP/1.1 200 OK" per advertised record whose
// search target matches, sent back to the searcher's own address and port. It never joins or sends
// to a multicast group: the library's scanner is pointed here by the setting
// tv.belsario.ssdpAddress=127.0.0.1.
package tv.belsario.stubs.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.stubs.device.UdpResponder;

public class SsdpResponder extends UdpResponder {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 1900;
    public static final String SERVER = "Linux/5.10 UPnP/1.0 BelsarioStandIn/1.0";

    public SsdpResponder() throws IOException {
        super(ADDRESS, PORT);
    }

    /** Advertises a record; running the returned Runnable withdraws it. */
    public Runnable add(String searchTarget, String usn, String location) {
        return super.add(searchTarget, usn, location);
    }

    @Override
    protected List<String> answer(String request) {
        List<String> replies = new ArrayList<>();
        if (!request.startsWith("M-SEARCH")) {
            return replies;
        }
        String searchTarget = header(request, "ST");
        for (String[] record : mRecords) {
            if (record[0].equals(searchTarget) || "ssdp:all".equals(searchTarget)) {
                replies.add("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + record[2] + "\r\n"
                        + "SERVER: " + SERVER + "\r\n"
                        + "ST: " + record[0] + "\r\n"
                        + "USN: " + record[1] + "\r\n\r\n");
            }
        }
        return replies;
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
