package tv.belsario.repackaged;

import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;

import tv.belsario.api.VideoStreamInfo;
import tv.belsario.utils.Logger;

/**
 * Converts video, ad and cast status to and from JSON with short keys. Every method swallows
 * exceptions and returns null, so callers must check for null.
 */
public class StatusJsonUtils
{
    public static final String TAG = "oe";

    /**
     * Puts the specified RequestedVideo object into a JSON object.
     *
     * @param jRoot The JSON object to add the vinfo object to.
     * @param vInfo The RequestedVideo object to add to the root input param.
     */
    public static JSONObject putVideoInfo(JSONObject jRoot, RequestedVideo vInfo)
    {
        // On failure jRoot is left without "vinfo", because it is only added after every field has
        // been put.
        JSONObject jVideo = null;

        try
        {
            // Put vinfo object.
            jVideo = new JSONObject();
            jVideo.put("id", vInfo.getId());
            // A null stream info throws here, and the method then returns null.
            jVideo.put("url", vInfo.getStreamInfo().getVideoURL());
            jVideo.put("islive", vInfo.isLive());

            jRoot.put("vinfo", jVideo);
        }
        catch(Exception e)
        {
            return null;
        }

        return jRoot;
    }

    /**
     * Puts the extended info of the specified RequestedVideo object into a JSON object.
     *
     * @param jRoot The JSON object to add the vinfoext object to.
     * @param vInfo The RequestedVideo object to add to the root input param.
     */
    public static JSONObject putVideoInfoExt(JSONObject jRoot, RequestedVideo vInfo)
    {
        JSONObject jVideo = null;

        try
        {
            // Put vinfoext object.
            jVideo = new JSONObject();
            // With org.json, putting a null value leaves the key out, so absent fields are simply
            // missing.
            jVideo.put("title", vInfo.getTitle());
            jVideo.put("desc", vInfo.getDetails().getDescription());
            jVideo.put("imgurl", vInfo.getImageUrl());
            jVideo.put("cuepoints", vInfo.getCuePoints());

            VideoStreamInfo streamInfo = vInfo.getStreamInfo();

            // The stream-dependent keys are left out when there is no stream info.
            if (streamInfo != null) {
                jVideo.put("protocoltype", streamInfo.getScreenProtocol().getValue());
                jVideo.put("drmtype", streamInfo.getDRM().getValue());
                jVideo.put("drmlicenseurl", streamInfo.getDrmLicenseURL());
                jVideo.put("drmcustomdata", streamInfo.getDrmCustomData());
            }


            jRoot.put("vinfoext", jVideo);
        }
        catch(Exception e)
        {
            return null;
        }

        return jRoot;
    }

    /**
     * Puts the specified VideoStatus object into a JSON object.
     *
     * @param jRoot The JSON object to add the vstatus object to.
     * @param vStatus The VideoStatus object to add to the root input param.
     */
    public static JSONObject putVideoStatus(JSONObject jRoot, VideoStatus vStatus)
    {
        JSONObject jStatus = null;

        try
        {
            // Put vstatus object.
            jStatus = new JSONObject();
            jStatus.put("id", vStatus.guid);
            // Written as toString(). The parsers read it back with valueOf(upper-cased), so the
            // text must match a PlayerState name apart from case.
            jStatus.put("st", vStatus.status.toString());
            jStatus.put("du", vStatus.duration);
            jStatus.put("po", vStatus.position);
            jStatus.put("vol", vStatus.volume);
            jStatus.put("caps", vStatus.capabilities);

            jRoot.put("vstatus", jStatus);
        }
        catch(Exception e)
        {
            return null;
        }

        return jRoot;
    }

    /**
     * Puts the specified AdStatus object into a JSON object.
     *
     * @param jRoot The JSON object to add the adstatus object to.
     * @param adStatus The AdStatus object to add to the root input param.
     */
    public static JSONObject putAdStatus(JSONObject jRoot, AdStatus adStatus)
    {
        JSONObject jStatus = null;

        try
        {
            // Put adstatus object.
            jStatus = new JSONObject();
            jStatus.put("id", adStatus.id);
            jStatus.put("st", adStatus.status.toString());
            jStatus.put("du", adStatus.duration);
            jStatus.put("po", adStatus.position);
            jStatus.put("qu", adStatus.quality);

            jRoot.put("adstatus", jStatus);
        }
        catch(Exception e)
        {
            return null;
        }

        return jRoot;
    }

    /**
     * Parse the VideoStatus object from a JSON object.
     *
     * @param jRoot The JSON object to parse the VideoStatus object from.
     */
    public static VideoStatus parseVideoStatus(JSONObject jRoot)
    {
        // A root without "vstatus" gives the reset defaults, not null. Null comes only from a bad
        // value, such as a non-integer "du" or an unknown state name.
        VideoStatus vStatus = new VideoStatus();
        JSONObject jStatus = null;
        String val;

        try
        {
            if (jRoot.has("vstatus")) {
                jStatus = jRoot.getJSONObject("vstatus");

                // "vol" and "caps" are written by putVideoStatus and read back here. When absent
                // they keep their reset values of -1 and FLAG_ALL.
                if (jStatus.has("id")) {
                    vStatus.guid = jStatus.getString("id");
                }

                if (jStatus.has("du")) {
                    vStatus.duration = jStatus.getInt("du");
                }

                if (jStatus.has("po")) {
                    vStatus.position = jStatus.getInt("po");
                }

                if (jStatus.has("vol")) {
                    vStatus.volume = jStatus.getInt("vol");
                }

                if (jStatus.has("caps")) {
                    vStatus.capabilities = jStatus.getInt("caps");
                }

                if (jStatus.has("st")) {
                    val = jStatus.getString("st");
                    vStatus.status = PlayerState.valueOf(val.toUpperCase(Locale.ROOT));
                }
            }
        }
        catch(Exception e)
        {
            return null;
        }

        return vStatus;
    }

    /**
     * Parse the RequestedVideo object from a JSON object.
     *
     * @param jRoot The JSON object to parse the RequestedVideo object from.
     */
    public static RequestedVideo parseVideoInfo(JSONObject jRoot)
    {
        RequestedVideo vInfo = new RequestedVideo();
        JSONObject jStatus = null;

        try
        {
            if (jRoot.has("vinfo")) {
                jStatus = jRoot.getJSONObject("vinfo");

                if (jStatus.has("id")) {
                    vInfo.setId(jStatus.getString("id"));
                }

                if (jStatus.has("url")) {
                    vInfo.getStreamInfo().setVideoURL(jStatus.getString("url"));
                }

                if (jStatus.has("islive")) {
                    vInfo.setLive(jStatus.getBoolean("islive"));
                }
            }
        }
        catch(Exception e)
        {
            return null;
        }

        Log.i(TAG, vInfo.toString());

        return vInfo;
    }

    /**
     * Parse the AdStatus object from a JSON object.
     *
     * @param jRoot The JSON object to parse the AdStatus object from.
     */
    public static AdStatus parseAdStatus(JSONObject jRoot)
    {
        AdStatus adStatus = new AdStatus();
        JSONObject jAdStatus = null;
        String val;

        try
        {
            if (jRoot.has("adstatus")) {
                jAdStatus = jRoot.getJSONObject("adstatus");

                if (jAdStatus.has("id")) {
                    adStatus.id = jAdStatus.getString("id");
                }

                if (jAdStatus.has("du")) {
                    adStatus.duration = jAdStatus.getInt("du");
                }

                if (jAdStatus.has("po")) {
                    adStatus.position = jAdStatus.getInt("po");
                }

                if (jAdStatus.has("qu")) {
                    adStatus.quality = jAdStatus.getInt("qu");
                }

                // The companion URLs are read here but never written by putAdStatus.
                if (jAdStatus.has("ad_companion_image_url")) {
                    adStatus.companionImageUrl = jAdStatus.getString("ad_companion_image_url");
                }

                if (jAdStatus.has("ad_companion_click_url")) {
                    adStatus.companionClickUrl = jAdStatus.getString("ad_companion_click_url");
                }

                if (jAdStatus.has("st")) {
                    val = jAdStatus.getString("st");
                    adStatus.status = PlayerState.valueOf(val.toUpperCase(Locale.ROOT));
                }

                Logger.v(TAG, "AdStatus = " + adStatus.toString());
            }
        }
        catch(Exception e)
        {
            return null;
        }

        return adStatus;
    }

    /**
     * Parse the CastStatus object from a JSON object.
     *
     * @param jRoot The JSON object to parse the CastStatus object from.
     */
    public static CastStatus parseCastStatus(JSONObject jRoot)
    {
        CastStatus castStatus = new CastStatus();

        try
        {
            if (jRoot.has("cstatus")) {
                // A "cstatus" object without "id" makes getString throw, and the method returns
                // null.
                castStatus.id = jRoot.getJSONObject("cstatus").getString("id");
            }
        }
        catch(Exception e)
        {
            return null;
        }

        Log.i(TAG, castStatus.toString());

        return castStatus;
    }
}
