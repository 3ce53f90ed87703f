/*
 * Returns the style resource id that one attribute of the given styleable points to, looked up in
 * the XML attributes and the defStyleAttr theme attribute, or 0 when that attribute has no value.
 */
package tv.belsario.ui.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.annotation.StyleableRes;

public class StyleResHelper
{
    static public
    @StyleRes
    int getStyleResource(
            @StyleableRes
            int attrIndex,
            @NonNull
            Context context,
            @Nullable
            AttributeSet attrs,
            @StyleableRes
            int[] styleables,
            int defStyleAttr)
    {
        int styleResId = 0;

        // The default style resource is passed as 0, so only attrs and defStyleAttr are consulted.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, styleables, defStyleAttr, 0);
        // attrIndex is a position within the styleables array, not an attribute id.
        if (a.hasValue(attrIndex))
        {
            styleResId = a.getResourceId(attrIndex, 0);
        }
        a.recycle();

        return styleResId;
    }
}
