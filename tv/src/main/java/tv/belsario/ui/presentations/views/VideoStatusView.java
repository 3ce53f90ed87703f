/*
 * Hosts a content status view and an ad status view that both fill this view and start hidden, and
 * passes every status message it receives to both through updateStatus.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;

/**
 * This view shows the appropriate view depending on the status of the video
 * playback
 *
 */
public class VideoStatusView extends AbstractVideoStatusView {

    public AbstractVideoStatusView mContentStatusView;
    public AbstractVideoStatusView mAdStatusView;

    public VideoStatusView(Context context) {
        this(context, null);
    }

    public VideoStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VideoStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    // MARK: Flow

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Each child gets this view's attributes but its own default style attribute, falling back
        // to a separate theme style.
        mContentStatusView = new ContentStatusView(context, attrs, R.attr.vzb_contentStatusViewStyle);
        mContentStatusView.setVisibility(View.GONE);
        // Children added later draw above earlier ones where they overlap, so the ad view sits
        // over the content view.
        this.addView(mContentStatusView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mAdStatusView = new AdStatusView(context, attrs, R.attr.vzb_adStatusViewStyle);
        mAdStatusView.setVisibility(View.GONE);
        this.addView(mAdStatusView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    public boolean respondToStatus(VideoStatusMessage videoStatusMsg) {
        // Forward the status to both the content and the ad view
        mContentStatusView.updateStatus(videoStatusMsg);
        mAdStatusView.updateStatus(videoStatusMsg);
        // Always returns true after forwarding, whatever either child does with the message; the
        // content view receives it first.
        return true;

    }

}
