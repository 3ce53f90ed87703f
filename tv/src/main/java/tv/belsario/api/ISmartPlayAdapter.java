package tv.belsario.api;

import tv.belsario.utils.ICommandCallback;

/**
 * Supplied by the host: its video catalogue. The library knows a video by the host's own video
 * object and asks for its details here; it calls these on a background thread, and each answers
 * once through its callback.
 */
public interface ISmartPlayAdapter {

    /** The host's video object for a video GUID (a deep link, or the video playing on a TV). */
    void getVideoInfoByGUID(String guid, ICommandCallback<Object> callback);

    /** The metadata (GUID, title, image...) of a host video object. */
    void getMetadataFromVideo(Object appVideoObject, ICommandCallback<VideoMetadata> callback);

    /** How to stream a host video object to a device of that screen type. */
    void getStreamingInfoFromVideo(Object appVideoObject, ScreenType screenType, ICommandCallback<VideoStreamInfo> callback);
}
