/*
 * Fills the overlay with a CoordinatorLayout holding two children: a full-size translucent scrim
 * and a wrap-content sheet driven by a BottomSheetBehavior. The sheet starts hidden. Attaching
 * posts showContentView, which sets mShown and slides the sheet open. A HIDDEN state counts as a
 * dismissal only while mShown is true, so a hidden state reached before the sheet was shown is not
 * reported. dismissOverlay clears the flag and then notifies the listener. Subclasses may turn
 * skipCollapsed off, and showContentView then opens the sheet collapsed instead of expanded.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * An overlay whose content slides up from the bottom over a dimmed screen once the overlay is
 * attached. A tap on the dimmed part, or dragging the sheet down out of sight, dismisses the
 * overlay (Listener.onOverlayDismissed). The content is a layout (setContentView) or the views
 * placed inside this one in XML.
 */
public class BottomSheetLayout extends OverlayLayout {

    /**
     * A BottomSheetBehavior only acts on a direct child of a CoordinatorLayout. This layout is
     * also child 0 of the overlay, which onFinishInflate relies on.
     */
    public final CoordinatorLayout mCoordinatorLayout;
    public final FrameLayout mSheet;
    /**
     * Created in the field initializer, so it exists before the constructor body runs and subclass
     * constructors can adjust it once super returns.
     */
    public final BottomSheetBehavior<FrameLayout> mBehavior = new BottomSheetBehavior<>();
    /**
     * True from showContentView until dismissOverlay.
     */
    public boolean mShown;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCoordinatorLayout = new CoordinatorLayout(context);
        addView(mCoordinatorLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View scrim = new View(context);
        // Alpha 102 of 255: black at 40%.
        scrim.setBackgroundColor(Color.argb(102, 0, 0, 0));
        scrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the dismissal; nothing here moves the sheet.
                dismissOverlay();
            }
        });
        mCoordinatorLayout.addView(scrim, new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));

        mSheet = new FrameLayout(context);
        // A clickable sheet consumes taps, so a tap on the content never reaches the scrim below
        // and dismisses the overlay.
        mSheet.setClickable(true);
        CoordinatorLayout.LayoutParams sheetParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        sheetParams.setBehavior(mBehavior);
        mCoordinatorLayout.addView(mSheet, sheetParams);

        // Hideable is needed for the HIDDEN state set below. With skipCollapsed, dragging down
        // from expanded goes straight to hidden.
        mBehavior.setHideable(true);
        mBehavior.setSkipCollapsed(true);
        mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Without the mShown check, a HIDDEN state reached before showing, or after a
                // dismissal, would report a dismissal again.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && mShown) {
                    dismissOverlay();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Moves the views declared inside this one in XML into the sheet.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is the coordinator added in the constructor, so children inflated from XML sit
        // at index 1 and up. Removing index 1 shifts the next child into its place, and the loop
        // stops when only the coordinator is left. Each child is removed before it is added, since
        // a view can have only one parent.
        while (getChildCount() > 1) {
            View child = getChildAt(1);
            removeViewAt(1);
            mSheet.addView(child);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Deferred to the view's message queue, so the sheet opens after the attach pass has
        // returned rather than during it.
        post(new Runnable() {
            @Override
            public void run() {
                showContentView();
            }
        });
    }

    /**
     * Replaces the sheet's content by this layout.
     */
    @Override
    public void setContentView(@LayoutRes int id) {
        // The old content goes first. With attachToRoot true, the inflated root becomes the
        // sheet's only child.
        mSheet.removeAllViews();
        LayoutInflater.from(getContext()).inflate(id, mSheet, true);
    }

    /**
     * Slides the sheet up.
     */
    @Override
    public void showContentView() {
        mShown = true;
        // Expanded while collapsed is skipped, which is this class's default; collapsed, at the
        // peek height, when a subclass allows the collapsed state.
        mBehavior.setState(mBehavior.getSkipCollapsed()
                ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void addBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        // Callbacks added here run alongside the one installed by the constructor.
        mBehavior.addBottomSheetCallback(callback);
    }

    private void dismissOverlay() {
        // Cleared before the listener runs, so if the listener hides the sheet, the HIDDEN state
        // that follows is not reported a second time.
        mShown = false;
        if (listener != null) {
            listener.onOverlayDismissed();
        }
    }
}
