/*
 * Turns a sync message into a VideoStatus snapshot. toPlayerStatus maps the message's status text
 * to a player code, and that code gates every other field: with code 0 the text fields become
 * empty and the numbers zero. While an ad plays, missing stream values are taken from the previous
 * snapshot, so callers pass the last VideoStatus in.
 */
package tv.belsario.api.session;

import tv.belsario.model.controllers.services.sync.extensions.stateful.SyncTextTrackStatusHelper;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;

public class VideoStatusHelper {

    public static VideoStatus toVideoStatus(SyncMessage fromMessage,
                                            VideoStatus lastVideoStatus) {

        // Any message other than a VideoStatusMessage, including null, yields null.
        if (fromMessage instanceof VideoStatusMessage) {

            VideoStatusMessage videoStatusMessage = (VideoStatusMessage) fromMessage;

            int playerStatus = toPlayerStatus(videoStatusMessage.getVideoStatus());

            String appVideoGuid = (playerStatus != 0) ? videoStatusMessage.getGUID() : "";
            String appVideoTitle = (playerStatus != 0) ? videoStatusMessage.getTitle() : "";
            String appVideoSubTitle = (playerStatus != 0) ? videoStatusMessage.getSubTitle() : "";
            String appVideoImageUrl = (playerStatus != 0) ? videoStatusMessage.getImageURL() : "";
            boolean appVideoLive = (playerStatus != 0) ? videoStatusMessage.isLive() : false;
            // The ad check ignores case but toPlayerStatus does not, so a lowercase "paused_by_ad"
            // maps to 0 and the ad flag stays false.
            boolean adPlaying = (playerStatus != 0) && "PAUSED_BY_AD".equalsIgnoreCase(videoStatusMessage.getVideoStatus());

            long adDuration = (adPlaying) ? videoStatusMessage.getAdDuration() : 0;
            long adPosition = (adPlaying) ? videoStatusMessage.getAdPosition() : 0;
            // Live streams report no duration or position, so both stay 0.
            long streamDuration = (playerStatus != 0 && !appVideoLive)
                    ? videoStatusMessage.getVideoDuration() : 0;
            long streamPosition = (playerStatus != 0 && !appVideoLive)
                    ? videoStatusMessage.getVideoPosition() : 0;

            // While an ad is playing, fall back to the last known stream position
            if (adPlaying && streamPosition <= 0) {
                // Only this fallback and the duration one read lastVideoStatus, so it must be
                // non-null whenever an ad message arrives with a position or duration at or below
                // zero.
                streamPosition = lastVideoStatus.getStreamPosition();
            }

            // While an ad is playing, fall back to the last known stream duration
            if (adPlaying && streamDuration <= 0) {
                streamDuration = lastVideoStatus.getStreamDuration();
            }

            // Negative values left after the fallbacks, such as a position of -1 outside an ad,
            // are clamped to 0.
            if (streamPosition < 0) {
                streamPosition = 0;
            }

            if (streamDuration < 0) {
                streamDuration = 0;
            }

            return new VideoStatus(appVideoGuid,
                    appVideoTitle,
                    appVideoSubTitle,
                    appVideoImageUrl,
                    streamPosition,
                    streamDuration,
                    adPosition,
                    adDuration,
                    appVideoLive,
                    playerStatus,
                    adPlaying,
                    SyncTextTrackStatusHelper.toVideoTrackStatus(videoStatusMessage.getClosedCaptions()));

        }

        return null;

    }

    public static int toPlayerStatus(String fromVideoStatus) {

        // Matching is exact and case-sensitive; unknown text gives 0, a null string throws
        // NullPointerException, and both pause reasons share code 3.
        switch(fromVideoStatus) {
            case "BUFFERING":
                return 4;
            case "STARTED":
                return 1;
            case "PAUSED_BY_AD":
                return 3;
            case "PAUSED_BY_USER":
                return 3;
            case "ERROR":
                return 6;
            case "FINISHED":
                return 8;
            case "INTERRUPTED":
                return 7;
            case "PLAYING":
                return 2;
            case "STOPPED_ON_DISCONNECT":
                return 9;
            case "LOADING":
                return 5;
            default:
                return 0;
        }

    }

}
