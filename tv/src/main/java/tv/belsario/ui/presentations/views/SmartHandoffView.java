/*
 * Builds the whole card in code inside a vertical SpacedLinearLayout, so an even gap separates the
 * three rows unless the style sets a divider. Sizes in dp are turned into pixels once, using the
 * screen density. The views are public fields with getters. Callers fill the texts and the logo
 * themselves, load the hero through setImageUrl, and populate the device list through
 * getDeviceListView.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import tv.belsario.R;

/**
 * The smart handoff card's content, top to bottom: the app's hero image (child 0), a card with the
 * app's logo, title and subtitle (child 1), and the devices to hand off to (child 2).
 */
public class SmartHandoffView extends SpacedLinearLayout {

    /**
     * Hero height in dp; at density 3.0 it becomes 480 px.
     */
    private static final int HERO_HEIGHT_DP = 160;
    /**
     * Logo width and height in dp; a quarter of the logo's pixel size also becomes the gap between
     * the logo and the texts.
     */
    private static final int LOGO_SIZE_DP = 48;

    public final FrameLayout mHeroImageContainer;
    public final BelsarioImageView mHeroImageView;
    public final BelsarioImageView mImageCardLogoImageView;
    public final BelsarioTextView mImageCardTitleTextView;
    public final BelsarioTextView mImageCardSubtitleTextView;
    public final DeviceListView mDeviceListView;

    public SmartHandoffView(Context context) {
        this(context, null);
    }

    public SmartHandoffView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartHandoffView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;

        // The image fills a FrameLayout, and it is the frame that takes the fixed hero height and
        // that getHeroImageContainer returns.
        mHeroImageContainer = new FrameLayout(context);
        mHeroImageView = new BelsarioImageView(context);
        // CENTER_CROP scales the image to cover the whole fixed-height box, keeping its aspect
        // ratio, and crops the overflow.
        mHeroImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mHeroImageContainer.addView(mHeroImageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mHeroImageContainer, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(HERO_HEIGHT_DP * density)));

        LinearLayout imageCard = new LinearLayout(context);
        imageCard.setGravity(Gravity.CENTER_VERTICAL);
        int logoSize = Math.round(LOGO_SIZE_DP * density);
        mImageCardLogoImageView = new BelsarioImageView(context);
        // The logo is hidden from accessibility services; the title and subtitle beside it carry
        // the text.
        mImageCardLogoImageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        imageCard.addView(mImageCardLogoImageView, new LinearLayout.LayoutParams(logoSize, logoSize));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Integer division: at density 2.0 the logo is 96 px, so the start padding is 24 px.
        // setPaddingRelative puts the padding on the logo's side in both left-to-right and
        // right-to-left layouts.
        texts.setPaddingRelative(logoSize / 4, 0, 0, 0);
        mImageCardTitleTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mImageCardTitleTextView, R.style.TextAppearance_AppCompat_Subhead);
        texts.addView(mImageCardTitleTextView);
        mImageCardSubtitleTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mImageCardSubtitleTextView, R.style.TextAppearance_AppCompat_Caption);
        texts.addView(mImageCardSubtitleTextView);
        // Zero width with weight 1 lets the texts take all the width left after the logo.
        imageCard.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(imageCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDeviceListView = new DeviceListView(context);
        addView(mDeviceListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public DeviceListView getDeviceListView() {
        return mDeviceListView;
    }

    public View getHeroImageContainer() {
        return mHeroImageContainer;
    }

    /**
     * Fetches and shows the hero image; null leaves the current one.
     */
    public void setImageUrl(String url) {
        if (url != null) {
            mHeroImageView.setImageUrl(url);
        }
    }

    public TextView getImageCardTitleTextView() {
        return mImageCardTitleTextView;
    }

    public TextView getImageCardSubtitleTextView() {
        return mImageCardSubtitleTextView;
    }

    public BelsarioImageView getImageCardLogoImageView() {
        return mImageCardLogoImageView;
    }
}
