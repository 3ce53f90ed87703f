/*
 * Answers a video-info request by filling one "rsp" SenderTestGetVideoInfoMessage and handing it
 * to the inherited send path with no callback, then logging the message. The message carries
 * either an error or the video's details. Metadata and stream fields are copied only when the
 * video supplies those objects.
 */
package tv.belsario.model.controllers.services.sync.implementations.sendertester;

import java.util.ArrayList;

import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SenderTestSyncClient extends DefaultSyncClient {

    public static final String LOG_TAG = "SenderTestSyncClient";

    public void sendGetVideoInfo(String msgID, VideoInfo video, BelsarioError error) {

        SenderTestGetVideoInfoMessage msg = new SenderTestGetVideoInfoMessage();
        msg.setType("rsp");
        // An error wins over a video. In that case msgID becomes the GUID so the reply can be
        // matched to its request. With a video, the GUID comes from the video instead. If both are
        // null, the message is sent with only its type set.
        if (error != null) {
            msg.error = error;
            msg.setGUID(msgID);
        } else if (video != null) {
            msg.setTitle(video.getTitle());
            msg.setGUID(video.getGUID());

            msg.setIsLive(video.isLive());
            msg.setImageURL(video.getImageURL());

            VideoMetadata videoMetadata = video.getMetadata();
            if (videoMetadata != null) {
                msg.setVideoDescription(videoMetadata.getDescription());

                // Wrapping in a new ArrayList gives the message its own list, so later changes to
                // the metadata's list do not alter this reply.
                msg.setCuepoints(new ArrayList<>(videoMetadata.getCuePoints()));

                msg.setCustomMetadata(videoMetadata.getCustomMetadata());
            }

            VideoStreamInfo videoStreamInfo = video.getStreamInfo();
            if (videoStreamInfo != null) {
                msg.setVideoURL(videoStreamInfo.getVideoURL());
                // The protocol and DRM enums are sent as their getValue() values rather than as
                // enum names.
                msg.setProtocolType(videoStreamInfo.getScreenProtocol().getValue());
                msg.setDrmType(videoStreamInfo.getDRM().getValue());
                msg.setDrmLicenseURL(videoStreamInfo.getDrmLicenseURL());
                msg.setDrmCustomData(videoStreamInfo.getDrmCustomData());

                msg.setCustomStreamInfo(videoStreamInfo.getCustomStreamInfo());

            }
        }

        this.send(msg, null);

        Logger.d(LOG_TAG, String.format("[%s] Sent GetVideoInfo message %s",
                this.getClass().getSimpleName(),
                msg));
    }
}
