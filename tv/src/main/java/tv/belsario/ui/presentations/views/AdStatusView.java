/*
 * Status view that stays visible only while the player reports PAUSED_BY_AD, showing a spinner and
 * a two-line label with the ad's remaining time. respondToStatus updates the inflated spinner and
 * label. Its return value lets the inherited updateStatus show or hide the whole view.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.RequiresApi;

import tv.belsario.R;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.utils.StringUtils;

/**
 * UI component that shows advertisement status
 *
 */
public class AdStatusView extends AbstractVideoStatusView {

    public BelsarioProgressSpinner mSpinner;
    public BelsarioTextView mLabel;

    /**
     * Holds the label text last built by respondToStatus; it is not cleared when the ad ends.
     */
    public String mAdStatusLabelText;

    public AdStatusView(Context context) {
        this(context, null);
    }

    public AdStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_adStatusViewStyle);
    }

    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AdStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater.from(context).inflate(
                R.layout.vzb_view_ad_status, this);

        mSpinner = (BelsarioProgressSpinner) findViewById(R.id.vzb_player_adProgressbar);
        mLabel = (BelsarioTextView) findViewById(R.id.vzb_player_adProgressTextView);
    }

    @Override
    public boolean respondToStatus(VideoStatusMessage status) {
        String playerState = status.getVideoStatus();
        if ("PAUSED_BY_AD".equals(playerState)) {
            // A position or duration of zero or below means progress is not known yet, so the
            // spinner runs without a value and the label reads Loading.
            if (status.getAdPosition() <= 0 || status.getAdDuration() <= 0) {
                mAdStatusLabelText = "Ad\nLoading";
                mSpinner.setIndeterminate(true);
            } else {
                // Remaining time is duration minus position: a duration of 30 and a position of 12
                // give 18, which is passed to getDisplayTimeText. The spinner receives the
                // position and duration cast to int.
                mAdStatusLabelText = "Ad\n" +
                        StringUtils.getDisplayTimeText(
                                (int) (status.getAdDuration() - status.getAdPosition()));
                mSpinner.setIndeterminate(false);
                mSpinner.updateProgress((int) status.getAdPosition(), (int) status.getAdDuration());
            }

            mLabel.setText(mAdStatusLabelText);
            return true;
        }

        return false;
    }

}
