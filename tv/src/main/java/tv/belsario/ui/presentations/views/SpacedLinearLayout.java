/*
 * Sets up a transparent square drawable at construction as the divider, and shows it only between
 * children, not before the first child or after the last.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

/**
 * A linear layout that leaves an even space between its children, unless its style gives it a
 * divider of its own.
 */
public class SpacedLinearLayout extends LinearLayoutCompat {

    private static final int SPACING_DP = 8;

    public SpacedLinearLayout(Context context) {
        this(context, null);
    }

    public SpacedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpacedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The check runs after super has applied the style, so a divider set in XML or in the
        // theme is kept as it is.
        if (getDividerDrawable() == null) {
            int spacing = Math.round(SPACING_DP * getResources().getDisplayMetrics().density);
            GradientDrawable space = new GradientDrawable();
            space.setColor(Color.TRANSPARENT);
            // The divider is square, so the gap works in vertical and horizontal orientation
            // alike; 8 dp is 21 px at density 2.625.
            space.setSize(spacing, spacing);
            setDividerDrawable(space);
            setShowDividers(SHOW_DIVIDER_MIDDLE);
        }
    }
}
