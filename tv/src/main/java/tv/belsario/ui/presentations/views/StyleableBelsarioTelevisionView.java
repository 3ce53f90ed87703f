/*
 * Extends BelsarioTelevisionView only to recolour its bezel at construction.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;

/**
 * The television of the styleable cards: its frame takes the theme's primary colour.
 */
public class StyleableBelsarioTelevisionView extends BelsarioTelevisionView {

    public StyleableBelsarioTelevisionView(Context context) {
        this(context, null);
    }

    public StyleableBelsarioTelevisionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleableBelsarioTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is resolved from the context's theme here, after the base constructor has
        // run, and is set once.
        setBezelColor(UiUtils.resolveColorFromAttr(context, R.attr.colorPrimary));
    }
}
