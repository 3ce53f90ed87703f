/*
 * Builds a background drawable with three states (pressed, disabled and default) from themed
 * attributes, and applies it as a view background or a ListView selector. createDrawableStateList
 * reads fill colors from one styleable set and corner, stroke and shape values from a second set
 * into a Builder. build() then makes one GradientDrawable per state; all three share the stroke,
 * radius and shape and differ only in fill color. Builder fields start at 0, so an attribute set
 * nowhere gives a transparent color, square corners and a rectangle.
 */
package tv.belsario.ui.helpers;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.view.ViewCompat;

import tv.belsario.R;

public class BackgroundStyleHelper
{
    /**
     * Each setter returns the same Builder so calls can be chained; the fields are also public and
     * can be set directly.
     */
    static public class Builder
    {
        public int enabledColor = 0;
        public int disabledColor = 0;
        public int selectedColor = 0;

        public float cornerRadius = 0;
        public float strokeSize = 0;
        public int strokeColor = 0;

        public int shape = 0;

        public Builder setEnabledColor(int enabledColor)
        {
            this.enabledColor = enabledColor;

            return this;
        }

        public Builder setDisabledColor(int disabledColor)
        {
            this.disabledColor = disabledColor;

            return this;
        }

        public Builder setSelectedColor(int selectedColor)
        {
            this.selectedColor = selectedColor;

            return this;
        }

        public Builder setCornerRadius(float cornerRadius)
        {
            this.cornerRadius = cornerRadius;

            return this;
        }

        public Builder setStrokeSize(float strokeSize)
        {
            this.strokeSize = strokeSize;

            return this;
        }

        public Builder setStrokeColor(int strokeColor)
        {
            this.strokeColor = strokeColor;

            return this;
        }

        public Builder setShape(int shape)
        {
            this.shape = shape;

            return this;
        }


        /**
         * StateListDrawable uses the first entry whose state set matches, so order matters. An
         * enabled, pressed view matches the first entry. An enabled view that is not pressed falls
         * through to the empty catch-all. A disabled, pressed view fails the first entry, which
         * needs state_enabled, and matches the second.
         */
        public StateListDrawable build()
        {
            StateListDrawable stateDrawable = new StateListDrawable();

            // Selected
            GradientDrawable selected = createDrawableState(selectedColor, strokeColor, strokeSize, cornerRadius, shape);
            // The selectedColor fill is used only while the view is both enabled and pressed.
            stateDrawable.addState(new int[] {
                    android.R.attr.state_enabled,
                    android.R.attr.state_pressed,
            }, selected);

            // Disabled
            GradientDrawable disabled = createDrawableState(disabledColor, strokeColor, strokeSize, cornerRadius, shape);
            // A negated attribute means that state must be absent, so this entry matches any
            // disabled view.
            stateDrawable.addState(new int[] {
                    -android.R.attr.state_enabled,
            }, disabled);

            GradientDrawable enabled = createDrawableState(enabledColor, strokeColor, strokeSize, cornerRadius, shape);
            // An empty state array is the catch-all, used for every state not matched above.
            stateDrawable.addState(new int[] {
            }, enabled);

            return stateDrawable;
        }

        /**
         * Passing the same color at both gradient ends gives a solid fill.
         */
        public final GradientDrawable createDrawableState(int color, int strokeColor, float strokeSize, float cornerRadius, int shape)
        {
            GradientDrawable drawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{
                            color,
                            color
                    });

            // The stroke width is truncated to whole pixels, and anything below 1, including an
            // unset 0, becomes 1. For example, 2.7 gives 2 and 0.5 gives 1, so every state gets a
            // border at least one pixel wide in strokeColor.
            drawable.setStroke((int) strokeSize > 0 ? (int) strokeSize : 1, strokeColor);
            drawable.setCornerRadius(cornerRadius);
            // The int is passed straight to GradientDrawable, so 0 selects its RECTANGLE shape.
            drawable.setShape(shape);

            return drawable;
        }

    }

    /**
     * The drawable is returned so the caller can keep or adjust the instance now set as the
     * background.
     */
    static public StateListDrawable applyBackgroundDrawableStateList(View viewToApply, @Nullable AttributeSet attr, int defStyleAttr, @StyleRes int defStyleRes)
    {
        StateListDrawable stateDrawable = createDrawableStateList(viewToApply, attr, defStyleAttr, defStyleRes);

        ViewCompat.setBackground(viewToApply, stateDrawable);

        return stateDrawable;
    }

    static public void applySelectorDrawableStateList(ListView viewToApply, @Nullable AttributeSet attr, int defStyleAttr, @StyleRes int defStyleRes)
    {
        StateListDrawable stateDrawable = createDrawableStateList(viewToApply, attr, defStyleAttr, defStyleRes);

        viewToApply.setSelector(stateDrawable);
    }

    /**
     * obtainStyledAttributes resolves values from the XML attributes first, then the defStyleAttr
     * theme attribute, then defStyleRes.
     */
    static public StateListDrawable createDrawableStateList(View viewToApply, @Nullable AttributeSet attr, int defStyleAttr, @StyleRes int defStyleRes)
    {
        Builder builder = new Builder();

        final Resources.Theme theme = viewToApply.getContext().getTheme();

        TypedArray a = theme.obtainStyledAttributes(attr, R.styleable.VZBBackgroundStateStyle, defStyleAttr, defStyleRes);
        // getIndexCount covers only attributes that have a value, so unset ones keep the Builder
        // defaults.
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; ++i)
        {
            int attrIndex = a.getIndex(i);

            if (R.styleable.VZBBackgroundStateStyle_vzb_backgroundEnabled == attrIndex)
                builder.setEnabledColor(a.getColor(attrIndex, 0));
            else if (R.styleable.VZBBackgroundStateStyle_vzb_backgroundDisabled == attrIndex)
                builder.setDisabledColor(a.getColor(attrIndex, 0));
            else if (R.styleable.VZBBackgroundStateStyle_vzb_backgroundSelected == attrIndex)
                builder.setSelectedColor(a.getColor(attrIndex, 0));
        }
        // The array must be recycled before the variable is reused for the second lookup.
        a.recycle();

        a = theme.obtainStyledAttributes(attr, R.styleable.VZBButton, defStyleAttr, defStyleRes);
        indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; ++i)
        {
            int attrIndex = a.getIndex(i);

            // getDimension converts dimension units such as dp into pixels.
            if (R.styleable.VZBButton_vzb_cornerRadius == attrIndex)
                builder.setCornerRadius(a.getDimension(attrIndex, 0));
            else if (R.styleable.VZBButton_vzb_strokeSize == attrIndex)
                builder.setStrokeSize(a.getDimension(attrIndex, 0));
            else if (R.styleable.VZBButton_vzb_strokeColor == attrIndex)
                builder.setStrokeColor(a.getColor(attrIndex, 0));
            else if (R.styleable.VZBButton_vzb_strokeShape == attrIndex)
                builder.setShape(a.getInt(attrIndex, 0));
        }
        a.recycle();

        return builder.build();
    }
}
