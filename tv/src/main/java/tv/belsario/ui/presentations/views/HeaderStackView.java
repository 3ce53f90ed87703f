/*
 * Builds a vertical pair of text views in code, title first, styled with the AppCompat title and
 * body text appearances. Callers fill them through the text setters, or reach the views through
 * the getters or the public fields. setLayoutOption picks the horizontal alignment of both lines
 * at once.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import tv.belsario.R;

/**
 * A card's header: a title above a subtitle.
 */
public class HeaderStackView extends LinearLayout {

    /** Title and subtitle centred. */
    public static final int LAYOUT_CENTERED = 0;
    /** Title and subtitle aligned to the start. */
    public static final int LAYOUT_START = 1;

    public final BelsarioTextView mTitleTextView;
    public final BelsarioTextView mSubTitleTextView;

    public HeaderStackView(Context context) {
        this(context, null);
    }

    public HeaderStackView(Context context, AttributeSet attrs) {
        // Only this two-argument path sets the default style attribute; the three-argument
        // constructor uses whatever the caller passes.
        this(context, attrs, R.attr.vzb_headerStackViewStyle);
    }

    public HeaderStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mTitleTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mTitleTextView, R.style.TextAppearance_AppCompat_Title);
        addView(mTitleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubTitleTextView = new BelsarioTextView(context);
        TextViewCompat.setTextAppearance(mSubTitleTextView, R.style.TextAppearance_AppCompat_Body1);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Four density-independent pixels are turned into pixels and rounded: at density 2.0 the
        // gap is 8 px, and at 1.5 it is 6 px.
        params.topMargin = Math.round(4 * getResources().getDisplayMetrics().density);
        addView(mSubTitleTextView, params);

        // Runs last so that both text views exist; a new header therefore starts centred until a
        // caller picks otherwise.
        setLayoutOption(LAYOUT_CENTERED);
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public TextView getSubTitleTextView() {
        return mSubTitleTextView;
    }

    public void setTitleTextView(String title) {
        mTitleTextView.setText(title);
    }

    public void setSubTitleTextView(String subTitle) {
        mSubTitleTextView.setText(subTitle);
    }

    /**
     * LAYOUT_CENTERED or LAYOUT_START; any other value is taken as LAYOUT_CENTERED.
     */
    public void setLayoutOption(int layoutOption) {
        // Only gravity changes; both views keep their full width, so the text moves inside its
        // view rather than the view moving.
        int gravity = layoutOption == LAYOUT_START ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        mTitleTextView.setGravity(gravity);
        mSubTitleTextView.setGravity(gravity);
    }
}
