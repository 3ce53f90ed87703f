/*
 * Keeps the video parts as JSON objects inside the inherited parts map. Each getter looks a part
 * up without creating it and falls back to null, 0, false or "UNKNOWN" when the part or key is
 * missing, while each setter creates the part on first use. The cc and audio parts work
 * differently: readParts moves them out of the map into two typed track-status objects, and
 * writeParts rebuilds them from those objects, so the objects are the one copy a caller edits.
 * Passing null to a setter removes that key, since org.json's put drops a key given null.
 */
package tv.belsario.sync.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.model.controllers.services.sync.messages.VideoStatus;

/**
 * A sync message about a video, with the parts that describe it: "vinfo" {id, url, islive},
 * "vinfoext" {title, subtitle, desc, imgurl, cuepoints, protocoltype, drmtype, drmlicenseurl,
 * drmcustomdata, custom, streaminfo}, "vstatus" {id, st, du, po, vol, caps, vip}, "adstatus" {id,
 * st, du, po, qu}, "cc" and "audio" {current, available}. Each subclass carries the parts its
 * messages need.
 */
public abstract class SyncVideoMessage extends SyncMessage {

    private final SyncTextTrackStatus mClosedCaptions = new SyncTextTrackStatus();
    private final SyncAudioTrackStatus mAudioTracks = new SyncAudioTrackStatus();

    protected SyncVideoMessage(String name) {
        super(name);
    }

    // vinfo and vinfoext

    /**
     * The GUID of the status, else that of the video info.
     */
    public String getGUID() {
        // The status id wins: with vstatus {id: "a"} and vinfo {id: "b"} the result is "a";
        // vinfo's id counts only when there is no vstatus id.
        String guid = string(part("vstatus", false), "id");
        return guid != null ? guid : string(part("vinfo", false), "id");
    }

    public void setGUID(String guid) {
        // Writes only vinfo, so on a message that also has a vstatus id, getGUID still returns the
        // vstatus id.
        put(part("vinfo", true), "id", guid);
    }

    public String getVideoURL() {
        return string(part("vinfo", false), "url");
    }

    public void setVideoURL(String url) {
        put(part("vinfo", true), "url", url);
    }

    public boolean isLive() {
        JSONObject info = part("vinfo", false);
        // False both when vinfo is missing and when it has no islive key.
        return info != null && info.optBoolean("islive");
    }

    public void setIsLive(boolean isLive) {
        put(part("vinfo", true), "islive", isLive);
    }

    public String getTitle() {
        return string(part("vinfoext", false), "title");
    }

    public void setTitle(String title) {
        put(part("vinfoext", true), "title", title);
    }

    public String getSubTitle() {
        return string(part("vinfoext", false), "subtitle");
    }

    public String getVideoDescription() {
        return string(part("vinfoext", false), "desc");
    }

    public void setVideoDescription(String description) {
        put(part("vinfoext", true), "desc", description);
    }

    public String getImageURL() {
        return string(part("vinfoext", false), "imgurl");
    }

    public void setImageURL(String imageURL) {
        put(part("vinfoext", true), "imgurl", imageURL);
    }

    public void setCuepoints(List<Long> cuepoints) {
        // The list becomes a JSON array of numbers; null removes the key.
        put(part("vinfoext", true), "cuepoints", cuepoints == null ? null : new JSONArray(cuepoints));
    }

    public void setProtocolType(String protocolType) {
        put(part("vinfoext", true), "protocoltype", protocolType);
    }

    public void setDrmType(String drmType) {
        put(part("vinfoext", true), "drmtype", drmType);
    }

    public void setDrmLicenseURL(String drmLicenseURL) {
        put(part("vinfoext", true), "drmlicenseurl", drmLicenseURL);
    }

    public void setDrmCustomData(String drmCustomData) {
        put(part("vinfoext", true), "drmcustomdata", drmCustomData);
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        put(part("vinfoext", true), "custom", customMetadata);
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        put(part("vinfoext", true), "streaminfo", customStreamInfo);
    }

    // vstatus

    public String getVideoStatus() {
        String status = string(part("vstatus", false), "st");
        // Falls back to "UNKNOWN" when there is no vstatus or it has no st, so the result is never
        // null.
        return status != null ? status : "UNKNOWN";
    }

    public void setVideoStatus(String status) {
        put(part("vstatus", true), "st", status);
    }

    public long getVideoDuration() {
        // Reads 0 when vstatus or du is missing, so a missing duration and a zero duration read
        // alike.
        return number(part("vstatus", false), "du");
    }

    public void setVideoDuration(long duration) {
        put(part("vstatus", true), "du", duration);
    }

    public long getVideoPosition() {
        return number(part("vstatus", false), "po");
    }

    public void setVideoPosition(long position) {
        put(part("vstatus", true), "po", position);
    }

    public long getVolumeLevel() {
        return number(part("vstatus", false), "vol");
    }

    /**
     * Whether the screen has a video loaded or playing; told by a hello.
     */
    public boolean isVideoInProgress() {
        JSONObject status = part("vstatus", false);
        return status != null && status.optBoolean("vip");
    }

    public SyncTextTrackStatus getClosedCaptions() {
        // The same object is returned each time, so callers fill its tracks directly before
        // toJSON.
        return mClosedCaptions;
    }

    public SyncAudioTrackStatus getAudioTracks() {
        return mAudioTracks;
    }

    public boolean mayPlayPause() {
        // Each may* method tests one bit of caps(); a caps of 0 turns every control off.
        return (caps() & VideoStatus.CAP_PLAY_PAUSE) != 0;
    }

    public boolean maySeekForward() {
        return (caps() & VideoStatus.CAP_SEEK_FORWARD) != 0;
    }

    public boolean maySeekBackward() {
        return (caps() & VideoStatus.CAP_SEEK_BACKWARD) != 0;
    }

    public boolean mayShowCaptions() {
        return (caps() & VideoStatus.CAP_CC_CONTROL) != 0;
    }

    public boolean mayAdjustVolume() {
        return (caps() & VideoStatus.CAP_VOL_CONTROL) != 0;
    }

    // Capability bits of vstatus "caps"; a status without caps allows all but captions.
    private int caps() {
        JSONObject status = part("vstatus", false);
        // A message with no vstatus at all also falls back to CAP_DEFAULT, as does a caps value
        // that optInt cannot read as a number.
        return status == null ? VideoStatus.CAP_DEFAULT : status.optInt("caps", VideoStatus.CAP_DEFAULT);
    }

    // adstatus

    public boolean hasAd() {
        // True for any adstatus object, even an empty one; the ad getters then give null,
        // "UNKNOWN" or 0.
        return part("adstatus", false) != null;
    }

    public String getAdID() {
        return string(part("adstatus", false), "id");
    }

    public String getAdStatus() {
        String status = string(part("adstatus", false), "st");
        return status != null ? status : "UNKNOWN";
    }

    public long getAdDuration() {
        return number(part("adstatus", false), "du");
    }

    public long getAdPosition() {
        return number(part("adstatus", false), "po");
    }

    public long getAdQuartile() {
        return number(part("adstatus", false), "qu");
    }

    private static long number(JSONObject json, String key) {
        // Returns 0 when the part is missing, and optLong also gives 0 for a missing or
        // non-numeric key.
        return json == null ? 0 : json.optLong(key);
    }

    // cc and audio travel as {"current": {"id", "lang"[, "name"]}, "available": [...]}

    @Override
    protected void writeParts(JSONObject json) throws JSONException {
        // The raw parts go first, then cc and audio from the typed objects, which overwrite any
        // same-named key already put there.
        super.writeParts(json);
        // cc is written only when a current track or at least one available track exists, so an
        // empty status leaves the key out. With no current track, putting null drops "current",
        // and the receiver reads it back as null.
        if (mClosedCaptions.getCurrentTextTrack() != null || !mClosedCaptions.getAvailableTracks().isEmpty()) {
            JSONObject cc = new JSONObject();
            cc.put("current", track(mClosedCaptions.getCurrentTextTrack()));
            JSONArray available = new JSONArray();
            for (SyncTextTrack track : mClosedCaptions.getAvailableTracks()) {
                available.put(track(track));
            }
            cc.put("available", available);
            json.put("cc", cc);
        }
        if (mAudioTracks.getCurrentAudioTrack() != null || !mAudioTracks.getAvailableTracks().isEmpty()) {
            JSONObject audio = new JSONObject();
            audio.put("current", track(mAudioTracks.getCurrentAudioTrack()));
            JSONArray available = new JSONArray();
            for (SyncAudioTrack track : mAudioTracks.getAvailableTracks()) {
                available.put(track(track));
            }
            audio.put("available", available);
            json.put("audio", audio);
        }
    }

    @Override
    protected void readParts(JSONObject json) throws JSONException {
        super.readParts(json);
        // Runs after super.readParts has copied every key into mParts; removing cc there keeps
        // writeParts from copying the raw JSON beside the rebuilt one. A cc that is not a JSON
        // object throws ClassCastException.
        JSONObject cc = (JSONObject) mParts.remove("cc");
        if (cc != null) {
            mClosedCaptions.setCurrentTextTrack(textTrack(cc.optJSONObject("current")));
            JSONArray available = cc.optJSONArray("available");
            // A missing available array skips the loop; an entry that is not an object makes
            // getJSONObject throw JSONException, which fromJSON passes on.
            for (int i = 0; available != null && i < available.length(); i++) {
                mClosedCaptions.getAvailableTracks().add(textTrack(available.getJSONObject(i)));
            }
        }
        // Audio is handled the same way as cc, with each track also carrying a display name.
        JSONObject audio = (JSONObject) mParts.remove("audio");
        if (audio != null) {
            mAudioTracks.setCurrentAudioTrack(audioTrack(audio.optJSONObject("current")));
            JSONArray available = audio.optJSONArray("available");
            for (int i = 0; available != null && i < available.length(); i++) {
                mAudioTracks.getAvailableTracks().add(audioTrack(available.getJSONObject(i)));
            }
        }
    }

    private static JSONObject track(SyncTextTrack track) throws JSONException {
        // A null track maps to null, which put then omits; a null language code likewise drops
        // "lang".
        return track == null ? null : new JSONObject().put("id", track.getTrackId()).put("lang", track.getLanguageCode());
    }

    private static JSONObject track(SyncAudioTrack track) throws JSONException {
        return track == null ? null : new JSONObject().put("id", track.getTrackId())
                .put("lang", track.getLanguageCode()).put("name", track.getDisplayName());
    }

    private static SyncTextTrack textTrack(JSONObject json) {
        // A missing id reads as 0 and a missing lang as null.
        return json == null ? null : new SyncTextTrack(json.optLong("id"), string(json, "lang"));
    }

    private static SyncAudioTrack audioTrack(JSONObject json) {
        // Mirrors textTrack, adding the display name from "name", which is null when absent.
        return json == null ? null : new SyncAudioTrack(json.optLong("id"), string(json, "lang"), string(json, "name"));
    }
}
