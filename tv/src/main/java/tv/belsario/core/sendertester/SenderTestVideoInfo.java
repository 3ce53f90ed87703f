/*
 * Runs a three-step lookup for one video guid on a VideoInfo: fetch the app video, then its
 * metadata, then its stream info. Each step starts only after the previous one succeeded with a
 * non-null value. The first failure or null result stops the chain and becomes an error tagged
 * with the failing step's name. The result goes to a caller callback held through a WeakReference,
 * and each execute call delivers it at most once.
 */
package tv.belsario.core.sendertester;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;

import tv.belsario.api.ScreenType;
import tv.belsario.api.VideoMetadata;
import tv.belsario.api.VideoStreamInfo;
import tv.belsario.core.VideoInfo;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.BelsarioError;

public class SenderTestVideoInfo implements SenderTest<VideoInfo> {

    /**
     * Step names, used both to choose a default error message and as the first argument of the
     * created error.
     */
    public static final String
            GET_VIDEO_INFO_METHOD = "getVideoInfoByGUID",
            GET_VIDEO_METADATA_METHOD = "getMetadataFromVideo",
            GET_VIDEO_STREAM_INFO_METHOD = "getStreamingInfoFromVideo";


    @NonNull
    public final VideoInfo mVideoInfo;
    @NonNull
    public final String mGuid;

    /**
     * Weakly held, so the caller must keep its own strong reference until a result arrives; if the
     * callback is collected, the outcome is silently dropped.
     */
    public WeakReference<ICommandCallback<VideoInfo>> mCallback;

    public SenderTestVideoInfo(@NonNull String guid) {
        mGuid = guid;
        mVideoInfo = new VideoInfo();
    }

    /**
     * Lets a test inject the VideoInfo that the fetches run on.
     */
    @VisibleForTesting
    public SenderTestVideoInfo(@NonNull String guid, @NonNull VideoInfo videoInfo) {
        mGuid = guid;
        mVideoInfo = videoInfo;
    }

    @Override
    public void execute(@NonNull ICommandCallback<VideoInfo> callback) {
        mCallback = new WeakReference<>(callback);
        mVideoInfo.fetchAppVideo(mGuid,
                new ICommandCallback<Object>() {
                    @Override
                    public void onSuccess(Object appVideoObject) {
                        // A successful call with a null object counts as a failure of this step,
                        // with no underlying error to copy a message from.
                        if (appVideoObject == null) {
                            onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_INFO_METHOD));
                        } else {
                            fetchVideoMetadata();
                        }
                    }

                    @Override
                    public void onFailure(BelsarioError belsarioError) {
                        onGetVideoInfoFailure(getErrorWithUserInfo(belsarioError, GET_VIDEO_INFO_METHOD));
                    }
                });
    }

    public final void fetchVideoMetadata() {
        mVideoInfo.fetchMetadata(new ICommandCallback<VideoMetadata>() {
            @Override
            public void onSuccess(VideoMetadata videoMetadata) {
                if (videoMetadata == null) {
                    onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_METADATA_METHOD));
                } else {
                    fetchVideoStreamInfo();
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                onGetVideoInfoFailure(getErrorWithUserInfo(belsarioError, GET_VIDEO_METADATA_METHOD));
            }
        });
    }

    public final void fetchVideoStreamInfo() {

        // A new default ScreenType is passed on every call.
        mVideoInfo.fetchStreamInfo(new ScreenType(), new ICommandCallback<VideoStreamInfo>() {
            @Override
            public void onSuccess(VideoStreamInfo videoStreamInfo) {
                if (videoStreamInfo == null) {
                    onGetVideoInfoFailure(getErrorWithUserInfo(null, GET_VIDEO_STREAM_INFO_METHOD));
                } else {
                    onGetVideoInfoSuccess();
                }
            }

            @Override
            public void onFailure(BelsarioError belsarioError) {
                onGetVideoInfoFailure(getErrorWithUserInfo(belsarioError, GET_VIDEO_STREAM_INFO_METHOD));
            }
        });

    }

    /**
     * Keeps the incoming error's message when it is non-empty and otherwise builds one from the
     * step name; either way the new error is created with the step name. Example: the metadata
     * fetch succeeds with null, isErrorValid(null) is false, so the message becomes "Failed to
     * fetch video metadata for guid: " plus mGuid. Any other method name yields "Unknown error".
     */
    public final BelsarioError getErrorWithUserInfo(BelsarioError belsarioError, String method) {
        String errorMsg;
        if (isErrorValid(belsarioError)) {
            errorMsg = belsarioError.getMessage();
        } else {
            switch (method) {
                case GET_VIDEO_INFO_METHOD:
                    errorMsg = "Failed to fetch video info for guid: " + mGuid;
                    break;
                case GET_VIDEO_METADATA_METHOD:
                    errorMsg = "Failed to fetch video metadata for guid: " + mGuid;
                    break;
                case GET_VIDEO_STREAM_INFO_METHOD:
                    errorMsg = "Failed to fetch video stream info for guid: " + mGuid;
                    break;
                default:
                    errorMsg = "Unknown error";
                    break;
            }
        }
        return BelsarioError.newError(method, errorMsg);
    }

    public final boolean isErrorValid(BelsarioError belsarioError) {
        // An error with a null or empty message counts as invalid, so its message is replaced by
        // the default text.
        return belsarioError != null && !TextUtils.isEmpty(belsarioError.getMessage());
    }

    /**
     * Delivers mVideoInfo itself, the same instance all three fetches were called on, rather than
     * any single fetch result.
     */
    public final void onGetVideoInfoSuccess() {
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().onSuccess(mVideoInfo);
            // Clearing the reference turns any later success or failure report for this run into a
            // no-op.
            mCallback.clear();
        }
    }

    public final void onGetVideoInfoFailure(@NonNull BelsarioError belsarioError) {
        if (mCallback != null && mCallback.get() != null) {
            mCallback.get().onFailure(belsarioError);
            mCallback.clear();
        }
    }
}
