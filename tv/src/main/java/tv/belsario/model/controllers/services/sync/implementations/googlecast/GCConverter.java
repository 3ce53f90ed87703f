/*
 * Translates between the app's video model and Google Cast media objects. For loading,
 * videoInfoToMediaInfo derives the stream type and MIME type from the live flag and protocol. It
 * also adds title, subtitle and image metadata, and a JSON custom-data block with the GUID, cue
 * points, DRM and custom fields. It then adds one Cast track for each convertible track, using the
 * type and subtype mappers. mediaStatusToVideoStatus goes the other way, turning a Cast
 * MediaStatus into a VideoStatusMessage with position, duration, live flag and a status string.
 * Every member is static and no state is kept.
 */
package tv.belsario.model.controllers.services.sync.implementations.googlecast;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.BuildConfig;
import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Converts between Belsario video info and Google Cast MediaInfo and MediaStatus objects.
 */
public class GCConverter {
    public static final String LOG_TAG = "GCConverter";

    public static MediaInfo videoInfoToMediaInfo(VideoInfo videoInfo) {
        // Only the live flag picks the stream type; every non-live video is reported as buffered.
        int streamType = videoInfo.getMetadata().isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        // Progressive MP4 is the default MIME type; HLS, Smooth Streaming and DASH override it,
        // and any other protocol keeps video/mp4.
        String mediaType = "video/mp4";

        ScreenType.Protocol protocol = videoInfo.getStreamInfo().getScreenProtocol();
        if (ScreenType.Protocol.HLS == protocol) {
            mediaType = "application/x-mpegurl";
        } else if (ScreenType.Protocol.SMOOTH_STREAMING == protocol) {
            mediaType = "application/vnd.ms-sstr+xml";
        } else if (ScreenType.Protocol.DASH == protocol) {
            mediaType = "application/dash+xml";
        }

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, videoInfo.getMetadata().getTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, videoInfo.getMetadata().getSubtitle());
        // Width and height of 0 leave the image size unspecified.
        metadata.addImage(new WebImage(Uri.parse(videoInfo.getMetadata().getImageURL()), 0, 0));

        JSONObject mediaInfoCustomData = new JSONObject();
        // A JSONException ends this block early: keys put before it stay, later ones are missing,
        // and the MediaInfo is still built with the partial custom data.
        try {
            mediaInfoCustomData.put("vzbVersion", BuildConfig.VERSION_NAME);
            mediaInfoCustomData.put("vzbSenderOS", "android");
            mediaInfoCustomData.put("guid", videoInfo.getGUID());
            mediaInfoCustomData.put("cuepoints", videoInfo.getCuePointsJSONArray());

            JSONObject drm = new JSONObject();
            drm.put("drmType", videoInfo.getStreamInfo().getDRM().getValue());
            drm.put("drmLicenseURL", videoInfo.getStreamInfo().getDrmLicenseURL());
            drm.put("drmCustomData", videoInfo.getStreamInfo().getDrmCustomData());
            mediaInfoCustomData.put("drmInfo", drm);

            // custom data set in video metadata
            mediaInfoCustomData.put("customStreamInfo", videoInfo.getStreamInfo().getCustomStreamInfo());
            mediaInfoCustomData.put("customMetadata", videoInfo.getMetadata().getCustomMetadata());
        } catch (JSONException e) {
            Logger.w(LOG_TAG, e.getLocalizedMessage());
        }

        // Process tracks (captions / audio tracks / video tracks / etc.)
        List<MediaTrack> tracks = new ArrayList<>();
        List<VideoTrackInfo> videoTracks = videoInfo.getStreamInfo().getTracks();
        if (videoTracks != null) {
            for (VideoTrackInfo track : videoTracks) {
                try {
                    // A track whose conversion throws IllegalArgumentException is logged and
                    // dropped so the others still go out; a null track list yields an empty list.
                    tracks.add(videoTrackTypeToMediaTrackType(track));
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }

        // Process content ID
        String contentId = videoInfo.getStreamInfo().getVideoURL();
        // Example: an empty URL with GUID g1 makes g1 the content ID; if both are null or empty
        // the ID becomes UNKNOWN, so the builder never receives an empty ID.
        if (TextUtils.isEmpty(contentId)) {
            Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
            contentId = videoInfo.getGUID();
            if (TextUtils.isEmpty(contentId)) {
                contentId = "UNKNOWN";
                Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
            }
        }

        return new MediaInfo.Builder(contentId)
                .setStreamType(streamType)
                .setContentType(mediaType)
                .setMetadata(metadata)
                .setCustomData(mediaInfoCustomData)
                .setMediaTracks(tracks)
                .build();
    }

    /**
     * Builds a Cast track with the same ID and the mapped type and subtype, copying content ID,
     * content type, custom data, language and name; declared to throw IllegalArgumentException,
     * which videoInfoToMediaInfo catches per track.
     */
    public static MediaTrack videoTrackTypeToMediaTrackType(VideoTrackInfo videoTrackInfo) throws IllegalArgumentException {
        final int type = getMediaTrackType(videoTrackInfo);
        final int subtype = getMediaTrackSubtype(videoTrackInfo);
        return new MediaTrack.Builder(videoTrackInfo.getId(), type)
                .setContentId(videoTrackInfo.getContentId())
                .setContentType(videoTrackInfo.getContentType())
                .setCustomData(videoTrackInfo.getCustomData())
                .setLanguage(videoTrackInfo.getLanguage())
                .setName(videoTrackInfo.getName())
                .setSubtype(subtype)
                .build();
    }

    /**
     * Maps Belsario track types to Cast types: 1 is text, 2 is audio, 3 is video, and anything else
     * is unknown.
     */
    public static int getMediaTrackType(VideoTrackInfo videoTrackInfo) {
        switch (videoTrackInfo.getType()) {
            case 1:
                return MediaTrack.TYPE_TEXT;

            case 2:
                return MediaTrack.TYPE_AUDIO;

            case 3:
                return MediaTrack.TYPE_VIDEO;

            default:
                return MediaTrack.TYPE_UNKNOWN;
        }
    }

    /**
     * Maps subtypes 0 to 5 to none, subtitles, captions, descriptions, chapters and metadata in
     * that order; example: subtype 2 becomes SUBTYPE_CAPTIONS and 9 becomes SUBTYPE_UNKNOWN.
     */
    public static int getMediaTrackSubtype(VideoTrackInfo videoTrackInfo) {
        switch (videoTrackInfo.getSubtype()) {
            case 0:
                return MediaTrack.SUBTYPE_NONE;
            case 1:
                return MediaTrack.SUBTYPE_SUBTITLES;
            case 2:
                return MediaTrack.SUBTYPE_CAPTIONS;
            case 3:
                return MediaTrack.SUBTYPE_DESCRIPTIONS;
            case 4:
                return MediaTrack.SUBTYPE_CHAPTERS;
            case 5:
                return MediaTrack.SUBTYPE_METADATA;
            default:
                return MediaTrack.SUBTYPE_UNKNOWN;
        }
    }

    /**
     * Returns null when there is nothing to describe: no status, no media info, or no content ID.
     */
    public static VideoStatusMessage mediaStatusToVideoStatus(MediaStatus status) {
        VideoStatusMessage videoStatus = new VideoStatusMessage();

        if (status == null || status.getMediaInfo() == null || status.getMediaInfo().getContentId() == null) {
            return null;
        }

        String guid = "";

        try {
            // Media without custom data, or a missing "guid" key (JSONException), leaves the GUID
            // as an empty string.
            JSONObject customData = status.getMediaInfo().getCustomData();
            if (customData != null) {
                guid = customData.getString("guid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        videoStatus.setGUID(guid);
        videoStatus.setVideoURL(status.getMediaInfo().getContentId());

        // isLive is set only for live streams; other stream types leave the message's default.
        if (MediaInfo.STREAM_TYPE_LIVE == status.getMediaInfo().getStreamType()) {
            videoStatus.setIsLive(true);
        }

        // Position and duration are copied as Cast reports them.
        videoStatus.setVideoPosition(status.getStreamPosition());

        videoStatus.setVideoDuration(status.getMediaInfo().getStreamDuration());

        // Cast player states become status strings, with the idle state split further by its
        // reason.
        switch (status.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // FINISHED only for a natural end, UNKNOWN when Cast gives no reason, and
                // INTERRUPTED for every other idle reason, such as a cancel or an error.
                switch (status.getIdleReason()) {
                    case MediaStatus.IDLE_REASON_FINISHED:
                        videoStatus.setVideoStatus("FINISHED");
                        break;
                    case MediaStatus.IDLE_REASON_NONE:
                        videoStatus.setVideoStatus("UNKNOWN");
                        break;
                    default:
                        videoStatus.setVideoStatus("INTERRUPTED");
                        break;
                }
                break;

            case MediaStatus.PLAYER_STATE_BUFFERING:
                videoStatus.setVideoStatus("BUFFERING");
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                videoStatus.setVideoStatus("PAUSED_BY_USER");
                break;

            case MediaStatus.PLAYER_STATE_PLAYING:
                videoStatus.setVideoStatus("PLAYING");
                break;

            // Any player state not handled above is reported as UNKNOWN.
            default:
                videoStatus.setVideoStatus("UNKNOWN");
                break;
        }
        return videoStatus;
    }
}
