package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;

import tv.belsario.R;
import tv.belsario.sdkutils.UiUtils;

/**
 * The television and phone of the styleable cards: the TV's frame takes the theme's primary
 * colour.
 */
public class StyleableBelsarioTVBundle extends BelsarioTVBundle {

    public StyleableBelsarioTVBundle(Context context) {
        this(context, null);
    }

    public StyleableBelsarioTVBundle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleableBelsarioTVBundle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBezelColor(UiUtils.resolveColorFromAttr(context, R.attr.colorPrimary));
    }
}
