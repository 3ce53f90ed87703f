// Stands in for the Samsung MSF discovery answers of every Samsung stand-in at once: one UDP
// responder on 127.0.0.1:8001 (the SDK's MSFSocket asks here in place of the group 224.0.0.7:8001
// when the setting tv.belsario.msfAddress is 127.0.0.1) that answers each {"type":"discover"} with
// one "alive" per advertised Samsung stand-in (record: service id, service URI), sent back to the
// asker only.
package tv.belsario.stubs.msf;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.belsario.stubs.device.UdpResponder;

public class MsfDiscovery extends UdpResponder {

    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 8001;

    public MsfDiscovery() throws IOException {
        super(ADDRESS, PORT);
    }

    @Override
    protected List<String> answer(String request) {
        List<String> replies = new ArrayList<>();
        try {
            if ("discover".equals(new JSONObject(request).optString("type"))) {
                for (String[] record : mRecords) {
                    replies.add(new JSONObject().put("type", "alive").put("sid", record[0]).put("ttl", 8000)
                            .put("data", new JSONObject().put("v2", new JSONObject().put("uri", record[1])))
                            .toString());
                }
            }
        } catch (JSONException e) {
            // not a discover request
        }
        return replies;
    }
}
