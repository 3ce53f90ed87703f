/*
 * Abstract FrameLayout base for overlays. Subclasses decide how a content layout is set and shown,
 * and this class holds one optional Listener to be told when the overlay is dismissed. The shorter
 * constructors pass null attributes and a zero style attribute down to the three-argument one.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

public abstract class OverlayLayout extends FrameLayout {

    /*
        Listener Interface
     */
    public interface Listener {

        /**
         * Receives dismissal of the overlay; nothing here calls it, so subclasses or owners must.
         */
        void onOverlayDismissed();

    }

    /*
        Member Variables
     */
    public Listener listener;

    public OverlayLayout(Context context) {
        this(context, null);
    }

    public OverlayLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Public API (Model-View-Controller)

    public abstract void setContentView(@LayoutRes int id);

    public abstract void showContentView();

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    public Listener getListener() {
        return listener;
    }

}
