/*
 * Builds the card in code as a vertical layout. Getters reach into the two children to expose the
 * inner controls, so callers attach listeners and statuses to the returned views directly. The
 * title, subtitle and poster setters forward to TitledImageViewV4.
 */
package tv.belsario.ui.presentations.views.playerV4;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import tv.belsario.repackaged.PlayerControlsStack;
import tv.belsario.repackaged.TitledImageViewV4;
import tv.belsario.ui.presentations.views.DeviceInfoView;
import tv.belsario.ui.presentations.views.PlaybackControlsView;
import tv.belsario.ui.presentations.views.VideoControlSeekBar;
import tv.belsario.ui.presentations.views.VideoStatusView;

/**
 * The fourth player card: the video's title, subtitle and poster with the playback status over it
 * (TitledImageViewV4), then the player controls (PlayerControlsStack). The card is already
 * extended, so the poster's extend button stays hidden.
 */
public class PlayerCardV4Layout extends LinearLayout {

    public TitledImageViewV4 mTitledImageView;
    public PlayerControlsStack mPlayerControlsStack;

    public PlayerCardV4Layout(Context context) {
        this(context, null);
    }

    public PlayerCardV4Layout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerCardV4Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mTitledImageView = new TitledImageViewV4(context);
        mTitledImageView.hideExtendButton();
        // Zero height with weight 1: the controls below are measured at their natural height
        // first, and the poster area takes whatever height is left.
        addView(mTitledImageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mPlayerControlsStack = new PlayerControlsStack(context);
        addView(mPlayerControlsStack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The three control getters return PlayerControlsStack's result unchanged, with no null check
     * here.
     */
    public DeviceInfoView getDeviceInfoView() {
        return mPlayerControlsStack.getDeviceInfoView();
    }

    public PlaybackControlsView getPlaybackControlsView() {
        return mPlayerControlsStack.getPlaybackControlsView();
    }

    public VideoControlSeekBar getVideoControlSeekBar() {
        return mPlayerControlsStack.getVideoControlSeekBar();
    }

    /**
     * The status view comes from the poster side, not from the controls stack.
     */
    public VideoStatusView getVideoStatusView() {
        return mTitledImageView.getVideoStatusView();
    }

    public void setTitle(String title) {
        mTitledImageView.setTitle(title);
    }

    public void setSubtitle(String subtitle) {
        mTitledImageView.setSubTitle(subtitle);
    }

    public void setThumbnail(String url) {
        // Every call from this class passes null as the second argument to loadPosterImage.
        mTitledImageView.loadPosterImage(url, null);
    }

    /**
     * No video: no title or subtitle, and the default poster stays.
     */
    public void showPlaceholder() {
        // Clears the card through the same setters used for real content, so what the card shows
        // with no video depends on how TitledImageViewV4 handles null.
        setTitle(null);
        setSubtitle(null);
        setThumbnail(null);
    }
}
