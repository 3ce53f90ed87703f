package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * An app event passed between the phone and the screen app: "event" {name, data}.
 */
public class SyncMessageEvent extends SyncMessage {

    public SyncMessageEvent() {
        super("event");
    }

    public String getEventName() {
        return string(part("event", false), "name");
    }

    public void setEventName(String eventName) {
        put(part("event", true), "name", eventName);
    }

    public JSONObject getEventData() {
        JSONObject event = part("event", false);
        return event == null ? null : event.optJSONObject("data");
    }

    public void setEventData(JSONObject eventData) {
        put(part("event", true), "data", eventData);
    }
}
