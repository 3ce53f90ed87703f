/*
 * Builds the card in code as a vertical layout; the poster view takes whatever height the device
 * status row leaves. Content goes in through the update methods and the two listener setters,
 * which forward to the children. The entry fade is governed by the mSkipEntryAnimation flag, which
 * is read each time the view is attached to a window.
 */
package tv.belsario.ui.presentations.views.playerV4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import tv.belsario.repackaged.TitledImageViewV4;
import tv.belsario.ui.presentations.views.DeviceStatusView;

/**
 * The fourth unextended player card: the video's title, subtitle and poster with the button that
 * extends the player (TitledImageViewV4), then the device's status with its disconnect button.
 * The card fades in when first laid out, unless told to skip that.
 */
public class UnextendedPlayerCardV4Layout extends LinearLayout {

    /**
     * Length of the fade from alpha 0 to 1, in milliseconds.
     */
    public static final long ENTRY_ANIMATION_MS = 300;

    public TitledImageViewV4 mTitledImageView;
    public DeviceStatusView mDeviceStatusView;
    public boolean mSkipEntryAnimation;

    public UnextendedPlayerCardV4Layout(Context context) {
        this(context, null);
    }

    public UnextendedPlayerCardV4Layout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnextendedPlayerCardV4Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mTitledImageView = new TitledImageViewV4(context);
        addView(mTitledImageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mDeviceStatusView = new DeviceStatusView(context);
        addView(mDeviceStatusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, not only the first: a card that is detached and reattached fades
        // in again unless skipEntryAnimation has been called.
        if (!mSkipEntryAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(ENTRY_ANIMATION_MS);
        }
    }

    public void skipEntryAnimation() {
        // Called before attach, the flag stops the fade from starting. Called during a fade, the
        // cancel and the alpha of 1 make the card jump to fully visible.
        mSkipEntryAnimation = true;
        animate().cancel();
        setAlpha(1f);
    }

    public DeviceStatusView getDeviceStatusView() {
        return mDeviceStatusView;
    }

    public void updateTitle(String title) {
        mTitledImageView.setTitle(title);
    }

    public void updateSubtitle(String subtitle) {
        mTitledImageView.setSubTitle(subtitle);
    }

    public void updateImage(String url) {
        mTitledImageView.loadPosterImage(url, null);
    }

    public void setOnExtendButtonClickListener(View.OnClickListener listener) {
        mTitledImageView.setOnExtendButtonClickListener(listener);
    }

    public void setOnDisconnectButtonClickListener(View.OnClickListener listener) {
        mDeviceStatusView.setOnDisconnectionButtonClickListener(listener);
    }
}
