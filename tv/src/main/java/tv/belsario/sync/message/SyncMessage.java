package tv.belsario.sync.message;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message between the phone and the screen app. On a channel it travels as one JSON object:
 * "name", "type", "param" and "header" are the fields below; the other keys are the parts of the
 * message ("vinfo", "vstatus", "event"...), which subclasses read and write. Keys with no value are
 * left out. {@link #fromJSON(String)} makes the subclass that the name stands for.
 */
public class SyncMessage {

    public static class Header {
        public String ss;
        public String senderID;
        /**
         * "phone" for the messages made here, "screen" for the screen app's.
         */
        public String senderType = "phone";
    }

    private final String mName;
    private String mType;
    private String mParam;
    private final Header mHeader = new Header();
    // The parts: every key of the message but name, type, param and header.
    protected final JSONObject mParts = new JSONObject();

    public SyncMessage(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    public Header getHeader() {
        return mHeader;
    }

    /**
     * The video status the message carries (its vstatus "st"); null when it carries none.
     */
    public String getStatus() {
        JSONObject status = mParts.optJSONObject("vstatus");
        return status != null ? status.optString("st", null) : null;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            json.put("type", mType);
            json.put("param", mParam);
            JSONObject header = new JSONObject();
            header.put("ss", mHeader.ss);
            header.put("senderID", mHeader.senderID);
            header.put("senderType", mHeader.senderType);
            json.put("header", header);
            writeParts(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Reads one message. A name that no subclass stands for gives a plain SyncMessage.
     */
    public static SyncMessage fromJSON(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String name = json.optString("name");
        SyncMessage message;
        switch (name) {
            case "hello":
                message = new HelloMessage();
                break;
            case "olleh":
                message = new OllehMessage();
                break;
            case "start":
                message = new StartMessage(0);
                break;
            case "stop":
                message = new StopMessage();
                break;
            case "play":
                message = new PlayMessage();
                break;
            case "pause":
                message = new PauseMessage();
                break;
            case "seek":
                message = new SeekMessage(0);
                break;
            case "exit":
                message = new ExitMessage();
                break;
            case "cc":
                message = new ClosedCaptionsMessage(null);
                break;
            case "launchApplet":
                message = new LaunchAppletMessage(null);
                break;
            case "event":
                message = new SyncMessageEvent();
                break;
            case "vstatus":
                message = new VideoStatusMessage();
                break;
            case "getVideoInfo":
                message = new SenderTestGetVideoInfoMessage();
                break;
            default:
                message = new SyncMessage(name);
                break;
        }
        message.mType = string(json, "type");
        message.mParam = string(json, "param");
        JSONObject header = json.optJSONObject("header");
        message.mHeader.ss = string(header, "ss");
        message.mHeader.senderID = string(header, "senderID");
        message.mHeader.senderType = string(header, "senderType");
        message.readParts(json);
        return message;
    }

    protected void writeParts(JSONObject json) throws JSONException {
        for (Iterator<String> keys = mParts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, mParts.get(key));
        }
    }

    protected void readParts(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("name") && !key.equals("type") && !key.equals("param") && !key.equals("header")) {
                mParts.put(key, json.get(key));
            }
        }
    }

    /**
     * The part under key, made empty first if create is set; else null when the message has none.
     */
    protected final JSONObject part(String key, boolean create) {
        JSONObject part = mParts.optJSONObject(key);
        if (part == null && create) {
            part = new JSONObject();
            put(mParts, key, part);
        }
        return part;
    }

    /**
     * The string under key, or null when the object or the key is missing.
     */
    protected static String string(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    protected static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
