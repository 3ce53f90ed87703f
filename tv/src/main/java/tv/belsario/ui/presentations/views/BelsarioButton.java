package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import tv.belsario.R;
import tv.belsario.ui.helpers.BackgroundStyleHelper;

/**
 * The SDK's text button. Its style may give it a background per state (VZBBackgroundStateStyle)
 * with corners and a stroke (VZBButton).
 */
public class BelsarioButton extends Button {

    public BelsarioButton(Context context) {
        this(context, null);
    }

    public BelsarioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public BelsarioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, BelsarioTextView.styleAttrOrDefault(context, defStyleAttr, android.R.attr.buttonStyle));
        applyBackgroundStyle(this, attrs, defStyleAttr);
    }

    /**
     * Replaces the view's background by the state list of its style, when the style sets any
     * vzb_background colour; otherwise the platform background stays.
     */
    static void applyBackgroundStyle(View view, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.VZBBackgroundStateStyle, defStyleAttr, 0);
        boolean styled = a.getIndexCount() > 0;
        a.recycle();
        if (styled) {
            BackgroundStyleHelper.applyBackgroundDrawableStateList(view, attrs, defStyleAttr, 0);
        }
    }
}
