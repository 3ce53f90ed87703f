/*
 * Fills the switch-video card from the CurrentVideoModel singleton and passes the user's choice on
 * to the controller. onViewCreated binds both buttons to this fragment and keeps the two poster
 * views and the body text. onResume and updateUIForVideo then call setPostersAndMessage, which
 * loads each poster and rebuilds the body text from the two titles. The titles are kept in fields
 * so each update can reuse the other video's last known title, and the refresh must not run before
 * the view exists.
 */
package tv.belsario.ui.presentations.cards.implementations.switchVideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BelsarioTelevisionView;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A card that asks whether to switch from the video currently
 * playing on the connected device to the requested video
 */
public class ClassicSwitchVideoCardFragment
        extends BaseFragment<SwitchVideoCardContract.Controller>
        implements View.OnClickListener, SwitchVideoCardContract.View {

    public static final String LOG_TAG = "ClassicSwitchVideoCardFragment";

    public String mVideoDetailsString;
    public String mCurrentVideoTitle;
    public String mRequestedVideoTitle;

    public BelsarioTelevisionView iv_currentVideo;
    public BelsarioTelevisionView iv_requestedVideo;
    public TextView tv_details;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These initial titles fill the body text until the model supplies real ones;
        // setDetailsText passes them as the two format arguments.
        mVideoDetailsString = getResources().getString(R.string.vzb_video_switch_details);
        mCurrentVideoTitle = "A video";
        mRequestedVideoTitle = "the requested video";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle bundle) {
        return inflater.inflate(R.layout.vzb_fragment_switch_video, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button cancelAlertButton = (Button) view.findViewById(R.id.vzb_switchVideo_cancelButton);
        Button confirmSwitchButton = (Button) view.findViewById(R.id.vzb_switchVideo_confirmSwitchButton);
        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        cancelAlertButton.setOnClickListener(this);
        confirmSwitchButton.setOnClickListener(this);

        iv_currentVideo = (BelsarioTelevisionView) view.findViewById(R.id.vzb_switchVideo_currentVideoTelevisionView);
        iv_requestedVideo = (BelsarioTelevisionView) view.findViewById(R.id.vzb_switchVideo_requestedVideoTelevisionView);

        tv_details = (TextView) view.findViewById(R.id.vzb_switchVideo_bodyTextView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every resume picks up model changes made while the card was hidden.
        setPostersAndMessage();
    }

    @Override
    public void updateUIForVideo() {
        setPostersAndMessage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vzb_switchVideo_cancelButton) {
            cancel();
        } else if (id == R.id.vzb_switchVideo_confirmSwitchButton) {
            switchToNextVideo();
        }
    }

    public final void setPostersAndMessage() {
        // Each step ends with setDetailsText, so the text is written twice; only the second write,
        // made after both titles are updated, holds both current values.
        setRequestedVideoImageAndTitle();
        setCurrentVideoImageAndTitle();
    }

    public final void setCurrentVideoImageAndTitle() {
        CurrentVideoModel cvm = CurrentVideoModel.getInstance();
        VideoInfo videoInfo = cvm.getCurrentVideo();
        if (videoInfo != null) {
            Logger.d(LOG_TAG, "Current Video Info = " + videoInfo.toString());

            String imageURL = videoInfo.getImageURL();
            // An empty URL skips the poster load and leaves the previous image; getImageURL must
            // not return null here, since isEmpty would throw.
            if (!imageURL.isEmpty()) {
                iv_currentVideo.setTelevisionPosterImage(imageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The icon overlay is added only after the poster loads; a failed load is
                        // ignored.
                        iv_currentVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                    }
                });
            }

            // A title such as News becomes 'News' with quotes, and an empty title falls back to
            // the generic wording. When the model has no current video, the previously stored
            // title is kept.
            if (!videoInfo.getTitle().isEmpty()) {
                mCurrentVideoTitle = "'" + videoInfo.getTitle() + "'";
            } else {
                mCurrentVideoTitle = "A video";
            }
        }
        setDetailsText();
    }

    public final void setRequestedVideoImageAndTitle() {
        CurrentVideoModel cvm = CurrentVideoModel.getInstance();
        VideoInfo videoInfo = cvm.getRequestedVideo();
        if (videoInfo != null) {
            Logger.d(LOG_TAG, "Requested Video Info = " + videoInfo.toString());

            String imageURL = videoInfo.getImageURL();
            if (!imageURL.isEmpty()) {
                iv_requestedVideo.setTelevisionPosterImage(imageURL, new ICommandCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        iv_requestedVideo.setBelsarioIconAsOverlay();
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                    }
                });
            }

            if (!videoInfo.getTitle().isEmpty()) {
                mRequestedVideoTitle = "'" + videoInfo.getTitle() + "'";
            } else {
                // An empty requested title falls back to this text; as with the current video, a
                // null model entry keeps the previous value.
                mRequestedVideoTitle = "requested video";
            }
        }
        setDetailsText();
    }

    public final void setDetailsText() {
        // With titles 'News' and 'Movie', the resource string is formatted with those as its first
        // and second arguments.
        String details = String.format(mVideoDetailsString, mCurrentVideoTitle, mRequestedVideoTitle);
        tv_details.setText(details);
    }

    public final void cancel() {
        SwitchVideoCardContract.Controller cardController = getCardController();
        // Nothing happens when no controller is attached; switchToNextVideo behaves the same way.
        if (cardController != null) {
            cardController.userDidChooseToCancelSwitch();
        }
    }

    public final void switchToNextVideo() {
        SwitchVideoCardContract.Controller cardController = getCardController();
        if (cardController != null) {
            cardController.userDidChooseToSwitchVideos();
        }
    }
}
