/*
 * Builds a Cast MediaInfo from a VideoRequest and turns a Cast MediaStatus back into a
 * VideoStatusMessage. toMediaInfo picks the stream and content types from the request and packs
 * title, subtitle and image into movie metadata. It puts guid, cue points, DRM and custom fields
 * into a JSON customData object, and converts each track through toMediaTrack, which uses the two
 * switch helpers to map numeric type codes. toVideoStatusMessage reads the guid back from that
 * customData and maps player and idle states to status strings. All methods are static and keep no
 * state.
 */
package tv.belsario.repackaged;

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

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoTrackInfo;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.Logger;

/**
 * Converts between Belsario video requests and Cast media objects in both directions.
 */
public class CastMediaConverter {
  private static final String LOG_TAG = "GCConverter";

  /**
   * Converts a video request to a Cast MediaInfo object
   */
  public static MediaInfo toMediaInfo(VideoRequest castsession) {
    // The stream type is buffered unless the video is marked live.
    int mediaStreamType = MediaInfo.STREAM_TYPE_BUFFERED;
    if (castsession.getVideoInfo().isLive()) {
      mediaStreamType = MediaInfo.STREAM_TYPE_LIVE;
    }
    // Falls back to MP4 when the protocol is not HLS, Smooth Streaming or DASH; for example, a
    // DASH stream gets application/dash+xml.
    String contentType = "video/mp4";
    ScreenType.Protocol protocol = castsession.getStreamInfo().getScreenProtocol();
    if (ScreenType.Protocol.HLS == protocol) {
      contentType = "application/x-mpegurl";
    } else if (protocol == ScreenType.Protocol.SMOOTH_STREAMING) {
      contentType = "application/vnd.ms-sstr+xml";
    } else if (ScreenType.Protocol.DASH == protocol) {
      contentType = "application/dash+xml";
    }

    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, castsession.getVideoInfo().getTitle());
    metadata.putString(MediaMetadata.KEY_SUBTITLE, castsession.getVideoInfo().getSubtitle());
    metadata.addImage(new WebImage(Uri.parse(castsession.getVideoInfo().getImageURL()), 0, 0));

    JSONObject customData = new JSONObject();
    // A JSONException stops filling the remaining keys but is only logged, so the MediaInfo is
    // still built with whatever customData holds at that point.
    try {
      customData.put("vzbVersion", "6.9.2-rc7-deeplink_auto_connect");
      customData.put("vzbSenderOS", "android");
      // The guid written here is what toVideoStatusMessage later reads back from the status's
      // customData.
      customData.put("guid", castsession.getGuid());
      customData.put("cuepoints", castsession.getCuePoints());
      JSONObject drmInfoJSON = new JSONObject();
      drmInfoJSON.put("drmType", castsession.getStreamInfo().getDRM().getValue());
      drmInfoJSON.put("drmLicenseURL", castsession.getStreamInfo().getDrmLicenseURL());
      drmInfoJSON.put("drmCustomData", castsession.getStreamInfo().getDrmCustomData());
      customData.put("drmInfo", drmInfoJSON);
      customData.put("customStreamInfo", castsession.getStreamInfo().getCustomStreamInfo());
      customData.put("customMetadata", castsession.getVideoInfo().getCustomMetadata());
      customData.put("tracks", TrackJsonConverter.toJson(castsession.getStreamInfo().getCurrentTracks()));
    } catch (JSONException e2) {
      Logger.w(LOG_TAG, e2.getLocalizedMessage());
    }

    List<MediaTrack> tracks = new ArrayList<>();
    List<VideoTrackInfo> videoTracks = castsession.getStreamInfo().getTracks();
    if (videoTracks != null) {
      for (VideoTrackInfo videoTrackInfo : videoTracks) {
        // Each track is converted on its own: if the builder throws IllegalArgumentException, that
        // track is logged and left out while the rest are kept.
        try {
          MediaTrack mt = toMediaTrack(videoTrackInfo);
          tracks.add(mt);
        } catch (IllegalArgumentException e) {
          Logger.w(LOG_TAG, e.getLocalizedMessage());
        }
      }
    }

    // contentId is required
    String contentId = castsession.getStreamInfo().getVideoURL();
    // The content ID falls back from the video URL to the guid and then to the literal UNKNOWN;
    // for example, an empty URL with guid "g1" yields "g1".
    if (TextUtils.isEmpty(contentId)) {
      Logger.w(LOG_TAG, "Using guid as contentID because URL is empty");
      contentId = castsession.getGuid();
    }
    if (TextUtils.isEmpty(contentId)) {
      Logger.w(LOG_TAG, "Using UNKNOWN as content ID because URL and GUID are empty");
      contentId = "UNKNOWN";
    }

    return new MediaInfo.Builder(contentId).setStreamType(mediaStreamType)
        .setContentType(contentType).setMetadata(metadata).setCustomData(customData)
        .setMediaTracks(tracks).build();
  }

  /**
   * Builds one Cast track from the request's track, mapping the type and subtype codes through the
   * helpers below; the builder's IllegalArgumentException is left to the caller.
   */
  private static MediaTrack toMediaTrack(VideoTrackInfo trackInfo) throws IllegalArgumentException {
    return new MediaTrack.Builder(trackInfo.getId(), toTrackType(trackInfo))
        .setContentId(trackInfo.getContentId())
        .setContentType(trackInfo.getContentType())
        .setCustomData(trackInfo.getCustomData())
        .setLanguage(trackInfo.getLanguage())
        .setName(trackInfo.getName())
        .setSubtype(toTrackSubtype(trackInfo))
        .build();
  }

  /**
   * Maps the request's numeric track type: 1 to text, 2 to audio and 3 to video; any other value
   * becomes TYPE_UNKNOWN.
   */
  private static int toTrackType(VideoTrackInfo trackInfo) {
    switch (trackInfo.getType()) {
      case 2:
        return MediaTrack.TYPE_AUDIO;
      case 3:
        return MediaTrack.TYPE_VIDEO;
      case 1:
        return MediaTrack.TYPE_TEXT;
    }
    return MediaTrack.TYPE_UNKNOWN;
  }

  /**
   * Maps subtype codes 0 to 5 onto none, subtitles, captions, descriptions, chapters and metadata;
   * any other value becomes SUBTYPE_UNKNOWN.
   */
  private static int toTrackSubtype(VideoTrackInfo trackInfo) {
    switch (trackInfo.getSubtype()) {
      case 2:
        return MediaTrack.SUBTYPE_CAPTIONS;
      case 4:
        return MediaTrack.SUBTYPE_CHAPTERS;
      case 3:
        return MediaTrack.SUBTYPE_DESCRIPTIONS;
      case 5:
        return MediaTrack.SUBTYPE_METADATA;
      case 1:
        return MediaTrack.SUBTYPE_SUBTITLES;
      case 0:
        return MediaTrack.SUBTYPE_NONE;
    }
    return MediaTrack.SUBTYPE_UNKNOWN;
  }

  /**
   * Converts a Cast media status to a video status message, or null when no media is loaded
   */
  public static VideoStatusMessage toVideoStatusMessage(MediaStatus mediaStatus) {
    VideoStatusMessage videoStatus = new VideoStatusMessage();

    // A missing status, media info or content ID yields null rather than a half-filled message.
    if (mediaStatus == null || mediaStatus.getMediaInfo() == null
        || mediaStatus.getMediaInfo().getContentId() == null) {
      return null;
    }

    String guid = "";
    try {
      JSONObject customData = mediaStatus.getMediaInfo().getCustomData();
      // Without customData the guid keeps its initial value; if customData lacks a guid key,
      // getString throws and that value is also kept.
      if (customData != null) {
        guid = customData.getString("guid");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    videoStatus.setGUID(guid);

    videoStatus.setVideoURL(mediaStatus.getMediaInfo().getContentId());

    // isLive is set only for live streams; otherwise the message keeps its own default.
    if (MediaInfo.STREAM_TYPE_LIVE == mediaStatus.getMediaInfo().getStreamType()) {
      videoStatus.setIsLive(true);
    }

    videoStatus.setVideoPosition(mediaStatus.getStreamPosition());
    videoStatus.setVideoDuration(mediaStatus.getMediaInfo().getStreamDuration());

    switch (mediaStatus.getPlayerState()) {
      case MediaStatus.PLAYER_STATE_PLAYING:
        videoStatus.setVideoStatus("PLAYING");
        break;
      case MediaStatus.PLAYER_STATE_PAUSED:
        videoStatus.setVideoStatus("PAUSED_BY_USER");
        break;
      case MediaStatus.PLAYER_STATE_BUFFERING:
        videoStatus.setVideoStatus("BUFFERING");
        break;
      case MediaStatus.PLAYER_STATE_IDLE:
        // Idle is split by reason: FINISHED becomes FINISHED, NONE becomes UNKNOWN, and every
        // other reason falls to the default INTERRUPTED; where the default sits in the switch does
        // not affect matching.
        switch (mediaStatus.getIdleReason()) {
          case MediaStatus.IDLE_REASON_FINISHED:
            videoStatus.setVideoStatus("FINISHED");
            break;
          default:
            videoStatus.setVideoStatus("INTERRUPTED");
            break;
          case MediaStatus.IDLE_REASON_NONE:
            videoStatus.setVideoStatus("UNKNOWN");
            break;
        }
        break;
      default:
        videoStatus.setVideoStatus("UNKNOWN");
        break;
    }

    return videoStatus;
  }

}
