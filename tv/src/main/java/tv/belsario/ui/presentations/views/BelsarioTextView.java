package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The SDK's text view. A default style attribute that the theme leaves unset falls back to the
 * platform's text view style.
 */
public class BelsarioTextView extends TextView {

    public BelsarioTextView(Context context) {
        this(context, null);
    }

    public BelsarioTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BelsarioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, styleAttrOrDefault(context, defStyleAttr, android.R.attr.textViewStyle));
    }

    /**
     * Returns styleAttr when the theme gives it a value (or when it is 0, no default style),
     * otherwise fallbackAttr, so a view whose style attribute no theme sets still looks like its
     * platform widget.
     */
    static int styleAttrOrDefault(Context context, int styleAttr, int fallbackAttr) {
        if (styleAttr == 0 || context.getTheme().resolveAttribute(styleAttr, new TypedValue(), true)) {
            return styleAttr;
        }
        return fallbackAttr;
    }
}
