package tv.belsario.sync.message;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.BelsarioError;

/**
 * The sender test's question for the video info of a GUID (type "req", the param is the GUID), and
 * the answer (type "rsp") with the video's vinfo and vinfoext, or an "error" {code, message}.
 */
public class SenderTestGetVideoInfoMessage extends SyncVideoMessage {

    public BelsarioError error;

    public SenderTestGetVideoInfoMessage() {
        super("getVideoInfo");
    }

    @Override
    protected void writeParts(JSONObject json) throws JSONException {
        super.writeParts(json);
        if (error != null) {
            json.put("error", new JSONObject().put("code", error.getError()).put("message", error.getMessage()));
        }
    }

    @Override
    protected void readParts(JSONObject json) throws JSONException {
        super.readParts(json);
        JSONObject error = (JSONObject) mParts.remove("error");
        if (error != null) {
            this.error = BelsarioError.newError(string(error, "code"), string(error, "message"));
        }
    }
}
