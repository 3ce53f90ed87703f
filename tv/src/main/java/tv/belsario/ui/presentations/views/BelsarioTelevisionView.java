/*
 * Builds a television picture from stacked children of the AbstractTelevisionView base. A padded,
 * bezel-coloured frame holds a full-size screen image, a large centred icon, a state badge, a logo
 * badge and a centred spinner. The abstract state methods all go through showState, which sets the
 * spinner and the badge. The poster and icon methods switch the screen between an image and an
 * icon on a colour. The setters use the child fields without null checks, so init, run from the
 * constructor, must have built them all first.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import tv.belsario.R;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * A television drawn as a frame around a screen. The screen shows a poster or an icon on a
 * coloured background; a spinner shows while the device connects or powers on, a power sign while
 * it powers on and a check mark once it is connected.
 */
public class BelsarioTelevisionView extends AbstractTelevisionView {

    /**
     * These sizes are in dp; dpToPx turns them into pixels when the children are built.
     */
    public static final int ICON_SIZE_DP = 64;
    public static final int BADGE_SIZE_DP = 24;
    public static final int BEZEL_DP = 6;

    /**
     * Children draw in the order init adds them, so later ones, such as the spinner, draw over the
     * screen and the icon.
     */
    public BelsarioImageView mScreenView;
    public ImageView mIconView;
    public ImageView mBelsarioIconView;
    public ImageView mStateIconView;
    public ProgressBar mProgressView;

    public BelsarioTelevisionView(Context context) {
        this(context, null);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Being final, it cannot be overridden, so the constructor always builds these same children.
     * Subclasses such as BelsarioTVBundle add their own children after super returns.
     */
    public final void init(Context context) {
        int bezel = dpToPx(BEZEL_DP);
        // The padding equals the bezel width, so the background colour shows as a frame around the
        // screen child.
        setPadding(bezel, bezel, bezel, bezel);
        setBezelColor(ContextCompat.getColor(context, R.color.vzb_tv_bezel));

        mScreenView = new BelsarioImageView(context);
        mScreenView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mScreenView.setBackgroundColor(ContextCompat.getColor(context, R.color.vzb_tv_screen));
        addView(mScreenView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIconView = addImageView(context, ICON_SIZE_DP, Gravity.CENTER);
        mStateIconView = addImageView(context, BADGE_SIZE_DP, Gravity.TOP | Gravity.START);
        mBelsarioIconView = addImageView(context, BADGE_SIZE_DP, Gravity.BOTTOM | Gravity.END);
        mBelsarioIconView.setImageResource(R.drawable.vzb_belsario_logo);
        // The logo is built hidden, like every addImageView child, and shows only once
        // setBelsarioIconAsOverlay is called.
        mBelsarioIconView.setAlpha(BELSARIO_ICON_OVERLAY_ALPHA);

        mProgressView = new ProgressBar(context);
        mProgressView.setIndeterminate(true);
        mProgressView.setVisibility(GONE);
        // The spinner has the icon's size and place, so while it shows it sits where the icon
        // would be.
        addView(mProgressView, new LayoutParams(dpToPx(ICON_SIZE_DP), dpToPx(ICON_SIZE_DP), Gravity.CENTER));
    }

    /**
     * Each image view this adds starts hidden, fits its image inside a sizeDp square, and stays
     * one bezel width in from the edges given by its gravity.
     */
    public final ImageView addImageView(Context context, int sizeDp, int gravity) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(GONE);
        LayoutParams params = new LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp), gravity);
        int margin = dpToPx(BEZEL_DP);
        params.setMargins(margin, margin, margin, margin);
        addView(imageView, params);
        return imageView;
    }

    public final int dpToPx(int dp) {
        // Truncates toward zero. For example, 6 dp at density 1.5 is 9 px, and 24 dp at density
        // 0.75 is 18 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The colour of the frame around the screen.
     */
    public void setBezelColor(int color) {
        setBackgroundColor(color);
    }

    // MARK - AbstractTelevisionView

    @Override
    public void setBelsarioIconAsOverlay() {
        mBelsarioIconView.setVisibility(VISIBLE);
    }

    @Override
    public void setTelevisionPosterImage(String imageUrl) {
        // Passes a null callback, which the wrapper below checks before each call.
        setTelevisionPosterImage(imageUrl, null);
    }

    /**
     * The callback gets true once the poster is on the screen.
     */
    @Override
    public void setTelevisionPosterImage(String imageUrl, final ICommandCallback<Boolean> callback) {
        // The icon is hidden at once, before the fetch ends.
        mIconView.setVisibility(GONE);
        mScreenView.setImageUrl(imageUrl, new ICommandCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (callback != null) {
                    // Reports true for a non-null bitmap and false for a null one.
                    callback.onSuccess(bitmap != null);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (callback != null) {
                    // Errors reach the callback unchanged.
                    callback.onFailure(error);
                }
            }
        });
    }

    @Override
    public void setTelevisionPosterImage(Drawable drawable) {
        mIconView.setVisibility(GONE);
        mScreenView.setImageDrawable(drawable);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable) {
        setTelevisionIcon(drawable, R.color.vzb_tv_screen);
    }

    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int color) {
        setTelevisionIcon(drawable, color, 1.0f);
    }

    /**
     * The icon, at the given alpha, in the middle of a screen of the given colour.
     */
    @Override
    public void setTelevisionIcon(Drawable drawable, @ColorRes int color, float alpha) {
        // The screen image is cleared, so its background colour shows behind the icon.
        mScreenView.setImageDrawable(null);
        mScreenView.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        mIconView.setImageDrawable(drawable);
        mIconView.setAlpha(alpha);
        mIconView.setVisibility(VISIBLE);
    }

    /**
     * The app's icon, faded, on the light screen of the TV's app store.
     */
    public void showAppStoreOverlay(Drawable appIcon) {
        // The alpha is the base class's overlay constant, the same one the logo uses.
        setTelevisionIcon(appIcon, R.color.vzb_tv_store_screen, BELSARIO_ICON_OVERLAY_ALPHA);
    }

    @Override
    public void setDefaultState() {
        // 0 tells showState to show no badge, so this hides both the spinner and the badge.
        showState(false, 0);
    }

    @Override
    public void setConnectedToDeviceState() {
        showState(false, R.drawable.vzb_ic_checkmark);
    }

    @Override
    public void setConnectingToDeviceState() {
        showState(true, 0);
    }

    @Override
    public void setPoweringOnState() {
        showState(true, R.drawable.vzb_ic_tv_power_on);
    }

    /**
     * @param stateIcon the sign in the screen's corner, 0 for none
     */
    public final void showState(boolean inProgress, int stateIcon) {
        // The state methods map as follows: default shows neither view; connecting shows the
        // spinner only; powering on shows the spinner and the power sign; connected shows the
        // check mark only. Each call sets both views, so no part of an earlier state lingers.
        mProgressView.setVisibility(inProgress ? VISIBLE : GONE);
        // Android never issues 0 as a resource id, so 0 can safely mean no badge.
        if (stateIcon == 0) {
            mStateIconView.setVisibility(GONE);
        } else {
            mStateIconView.setImageResource(stateIcon);
            mStateIconView.setVisibility(VISIBLE);
        }
    }
}
