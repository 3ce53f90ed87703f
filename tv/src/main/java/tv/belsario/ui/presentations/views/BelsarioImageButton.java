package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The SDK's image button: it fades while disabled and can be checked (a toggle such as closed
 * captions), which adds the checked drawable state and dims its image while unchecked.
 */
public class BelsarioImageButton extends ImageButton {

    private static final float DISABLED_ALPHA = 0.4f;
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    private boolean mChecked;

    public BelsarioImageButton(Context context) {
        this(context, null);
    }

    public BelsarioImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public BelsarioImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, BelsarioTextView.styleAttrOrDefault(context, defStyleAttr, android.R.attr.imageButtonStyle));
        BelsarioButton.applyBackgroundStyle(this, attrs, defStyleAttr);
    }

    /**
     * Enables or disables the button, fading it to its new alpha over durationMillis (0: at once).
     */
    public void setEnabled(boolean enabled, int durationMillis) {
        setEnabled(enabled);
        float alpha = enabled ? 1f : DISABLED_ALPHA;
        animate().cancel();
        if (durationMillis <= 0) {
            setAlpha(alpha);
        } else {
            animate().alpha(alpha).setDuration(durationMillis).start();
        }
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        setImageAlpha(checked ? 255 : 128);
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
