/*
 * Turns player and ad state into nested JSON objects inside outgoing sync messages, and reads the
 * same kinds of objects back out of incoming messages. The add methods fill a fresh child object,
 * attach it to the given message under a fixed key, and return that same message. They return null
 * when anything in the block throws, including a null dereference. The get methods build a default
 * object and set only the fields whose keys are present. A missing container key still yields that
 * default object, while a present but unreadable value yields null.
 */
package tv.belsario.model.controllers.services.sync;

import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.messages.AdStatus;
import tv.belsario.model.controllers.services.sync.messages.CardStatus;
import tv.belsario.model.controllers.services.sync.messages.PlaybackStatus;
import tv.belsario.model.controllers.services.sync.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class Sync2API {

    public static final String LOG_TAG = "Sync2API";
    
    public static JSONObject addVideoInfo(JSONObject msg, VideoInfo vi)
    {
        JSONObject vinfo = new JSONObject();

        try {
            // The child object is attached to msg only after every field is set, so a failure
            // partway leaves msg without a "vinfo" key rather than with a half-filled one.
            vinfo.put("id", vi.getGUID());
            vinfo.put("url", vi.getStreamInfo().getVideoURL());
            vinfo.put("islive", vi.isLive());

            msg.put("vinfo", vinfo);
        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }

        return msg;
    }

    public static JSONObject addVideoInfoExtension(JSONObject msg, VideoInfo vi)
    {
        JSONObject vinfo = new JSONObject();

        try {
            vinfo.put("title", vi.getTitle());
            vinfo.put("desc", vi.getMetadata().getDescription());
            vinfo.put("imgurl", vi.getImageURL());
            vinfo.put("cuepoints", vi.getCuePointsJSONArray());

            VideoStreamInfo streamInfo = vi.getStreamInfo();
            // Without stream info, the extension object is still sent but lacks the protocol, DRM,
            // license and custom-data keys.
            if (streamInfo != null) {
                vinfo.put("protocoltype", streamInfo.getScreenProtocol().getValue());
                vinfo.put("drmtype", streamInfo.getDRM().getValue());
                vinfo.put("drmlicenseurl", streamInfo.getDrmLicenseURL());
                vinfo.put("drmcustomdata", streamInfo.getDrmCustomData());
            }

            msg.put("vinfoext", vinfo);
        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }

        return msg;
    }

    public static JSONObject addVideoStatus(JSONObject msg, VideoStatus vs)
    {
        JSONObject vst = new JSONObject();

        try {
            vst.put("id", vs.mGUID);
            // The status is written as the enum's toString text; getVideoStatus upper-cases it
            // before valueOf, so lowercase names sent by the other side also parse.
            vst.put("st", vs.mPlaybackStatus.toString());
            vst.put("du", vs.mDuration);
            vst.put("po", vs.mPosition);
            vst.put("vol", vs.mVolumeLevel);
            vst.put("caps", vs.mCaps);

            // TODO: Add track information for android screen app

            msg.put("vstatus", vst);
        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }

        return msg;
    }

    public static JSONObject addAdStatus(JSONObject msg, AdStatus adStatus) {
        JSONObject adStatusJSONObject = new JSONObject();

        try {
            adStatusJSONObject.put("id", adStatus.mGUID);
            adStatusJSONObject.put("st", adStatus.mPlaybackStatus.toString());
            adStatusJSONObject.put("du", adStatus.mDuration);
            adStatusJSONObject.put("po", adStatus.mPosition);
            // These are the keys getAdStatus reads back, apart from the two companion URL keys,
            // which are only ever read and never written here.
            adStatusJSONObject.put("qu", adStatus.mQuartile);

            msg.put("adstatus", adStatusJSONObject);
        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }

        return msg;
    }
    
    public static VideoStatus getVideoStatus(JSONObject msg)
    {
        VideoStatus vs = new VideoStatus();
        JSONObject vstatus;
        
        try {

            // With no "vstatus" key the result is a default VideoStatus, not null, so callers
            // cannot tell an absent status from an empty one.
            if (msg.has("vstatus")) {
                vstatus = msg.getJSONObject("vstatus");

                if (vstatus.has("id"))
                    vs.mGUID = vstatus.getString("id");
                // A value that org.json cannot read as an int throws, and the method returns null
                // instead of a partly filled status.
                if (vstatus.has("du"))
                    vs.mDuration = vstatus.getInt("du");
                if (vstatus.has("po"))
                    vs.mPosition = vstatus.getInt("po");
                if (vstatus.has("vol"))
                    vs.mVolumeLevel = vstatus.getInt("vol");
                if (vstatus.has("caps"))
                    vs.mCaps = vstatus.getInt("caps");
                if (vstatus.has("st")) {
                    // Locale.ROOT keeps upper-casing independent of the device language; a name
                    // that matches no PlaybackStatus constant makes valueOf throw, and the method
                    // returns null.
                    vs.mPlaybackStatus = PlaybackStatus.valueOf(vstatus.getString("st").toUpperCase(Locale.ROOT));
                }

                // TODO: Add track information for android screen app
            }
            
        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }
        
        return vs;
    }

    public static VideoInfo getVideoInfo(JSONObject msg)
    {
        VideoInfo vi = new VideoInfo();
        JSONObject vinfo;

        try {
            // Only id, url and islive are read; the extension fields written by
            // addVideoInfoExtension are not parsed here.
            if (msg.has("vinfo")) {
                vinfo = msg.getJSONObject("vinfo");

                if (vinfo.has("id"))
                    vi.setGUID(vinfo.getString("id"));
                if (vinfo.has("url"))
                    vi.getStreamInfo().setVideoURL(vinfo.getString("url"));
                if (vinfo.has("islive"))
                    vi.setLive(vinfo.getBoolean("islive"));
            }

        } catch (Exception e) {
            // TODO: Log a warning
            return null;
        }

        // Logged on every call that gets this far, including when "vinfo" was absent and the
        // object holds only defaults.
        Log.i(LOG_TAG, vi.toString());
        return vi;
    }

    public static AdStatus getAdStatus(JSONObject msg)
    {
        AdStatus mAdStatus = new AdStatus();
        JSONObject adStatus;

        try {

            if (msg.has("adstatus")) {
                adStatus = msg.getJSONObject("adstatus");

                if (adStatus.has("id"))
                    mAdStatus.mGUID = adStatus.getString("id");
                if (adStatus.has("du"))
                    mAdStatus.mDuration = adStatus.getInt("du");
                if (adStatus.has("po"))
                    mAdStatus.mPosition = adStatus.getInt("po");
                if (adStatus.has("qu"))
                    mAdStatus.mQuartile = adStatus.getInt("qu");
                if (adStatus.has("ad_companion_image_url"))
                    mAdStatus.mCompanionImageURL = adStatus.getString("ad_companion_image_url");
                if (adStatus.has("ad_companion_click_url"))
                    mAdStatus.mCompanionClickURL = adStatus.getString("ad_companion_click_url");
                if (adStatus.has("st"))
                    mAdStatus.mPlaybackStatus = PlaybackStatus.valueOf(adStatus.getString("st").toUpperCase(Locale.ROOT));

                // Logged only when an "adstatus" object was present and every field in it parsed.
                Logger.v(LOG_TAG, "AdStatus = " + mAdStatus.toString());
            }

        } catch (Exception e) {
            return null;
        }

        return mAdStatus;
    }

    public static CardStatus getCardStatus(JSONObject msg) {
        CardStatus cs = new CardStatus();

        try {
            if (msg.has("cstatus")) {
                // A "cstatus" object without an "id" string throws here, so the method returns
                // null.
                cs.id = msg.getJSONObject("cstatus").getString("id");
            }
        } catch (Exception e) {
            return null;
        }

        Log.i(LOG_TAG, cs.toString());
        return cs;
    }
}
