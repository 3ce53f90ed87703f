package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import tv.belsario.repackaged.PinEntryView;

/**
 * One cell of a pairing PIN (see BelsarioPinEntryContainer): it shows a digit, can be emptied, and
 * is highlighted while it is the cell the next digit goes to.
 */
public class BelsarioPinEntryView extends PinEntryView {

    /** A light grey behind the cell that takes the next digit. */
    private static final int FOCUS_BACKGROUND = Color.argb(40, 0, 0, 0);

    public BelsarioPinEntryView(Context context) {
        super(context);
    }

    public BelsarioPinEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioPinEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Empties the cell; it then shows the placeholder hint.
     */
    public void clear() {
        setText("");
    }

    public void setFocus() {
        setSelected(true);
        setBackgroundColor(FOCUS_BACKGROUND);
    }

    public void removeFocus() {
        setSelected(false);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
