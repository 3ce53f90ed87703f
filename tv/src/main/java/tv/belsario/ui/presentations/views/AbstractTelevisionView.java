/*
 * Base for a television-shaped frame view that shows a poster image, an icon and one of four
 * connection states. Subclasses supply the drawing through the abstract setters. setUiState
 * records the chosen State in the public state field and dispatches to the matching setter.
 */
package tv.belsario.ui.presentations.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;

import tv.belsario.utils.ICommandCallback;

abstract public class AbstractTelevisionView extends FrameLayout {

    public enum State {
        CONNECTED,
        CONNECTING_TO_DEVICE,
        DEFAULT,
        POWERING_ON_DEVICE
    }

    public final float BELSARIO_ICON_OVERLAY_ALPHA = 0.65f;

    /**
     * Writing this field directly changes no UI; setUiState is what keeps it and the visible state
     * in step.
     */
    public State state = State.DEFAULT;

    public AbstractTelevisionView(Context context) {
        super(context);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so this one must not be
     * called on older devices.
     */
    @TargetApi(21)
    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public abstract void setBelsarioIconAsOverlay();
    public abstract void setTelevisionPosterImage(String imageUrl);
    public abstract void setTelevisionPosterImage(String imageUrl, ICommandCallback<Boolean> callback);
    public abstract void setTelevisionPosterImage(Drawable drawable);

    public abstract void setTelevisionIcon(Drawable drawable);
    public abstract void setTelevisionIcon(Drawable drawable, @ColorRes int color);
    public abstract void setTelevisionIcon(Drawable drawable, @ColorRes int color, float alpha);

    public abstract void setDefaultState();
    public abstract void setConnectedToDeviceState();
    public abstract void setConnectingToDeviceState();
    public abstract void setPoweringOnState();

    /**
     * uiState must be non-null, because switching on a null enum throws NullPointerException after
     * state has already been assigned. For example, CONNECTING_TO_DEVICE calls only
     * setConnectingToDeviceState.
     */
    public void setUiState(State uiState) {
        state = uiState;
        switch (state) {
            case CONNECTED:
                setConnectedToDeviceState();
                break;
            case CONNECTING_TO_DEVICE:
                setConnectingToDeviceState();
                break;
            case DEFAULT:
                setDefaultState();
                break;
            case POWERING_ON_DEVICE:
                setPoweringOnState();
                break;
            default:
                setDefaultState();
                break;
        }
    }
}
