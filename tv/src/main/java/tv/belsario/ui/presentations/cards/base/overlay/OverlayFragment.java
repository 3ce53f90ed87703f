/*
 * Provides the shared shell for cards shown as overlays: it inflates a fixed overlay layout and
 * finds the OverlayLayout and close button in it. A close-button tap and an overlay dismissal both
 * go through closeCard, which dismisses the card and reports a metrics event named by the
 * subclass's getCardName. Subclasses call setContentView after super.onViewCreated to place their
 * own layout inside the overlay, since overlayLayout is only found there. When the overlay is a
 * BottomSheetLayout, addBottomSheetStatusListener forwards sheet state changes to the overridable
 * onBottomSheetStateChanged hook.
 */
package tv.belsario.ui.presentations.cards.base.overlay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import tv.belsario.R;
import tv.belsario.metrics.MetricsAdapter;
import tv.belsario.ui.presentations.cards.base.BaseCardViewController;
import tv.belsario.ui.presentations.cards.base.BaseFragment;
import tv.belsario.ui.presentations.views.BottomSheetLayout;
import tv.belsario.ui.presentations.views.OverlayLayout;

/**
 * Base overlay fragment.
 *
 */
public abstract class OverlayFragment<CONTROLLER extends BaseCardViewController> extends BaseFragment<CONTROLLER> implements OverlayLayout.Listener {

    /**
     * Found in onViewCreated and may stay null when the layout lacks the overlay view, so every
     * use of it checks for null first.
     */
    public OverlayLayout overlayLayout;
    public AppCompatImageView dismiss;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.vzb_fragment_overlay, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Called before super.onViewCreated, so the action bar is already turned off when the base
        // class sets up the view.
        enableActionBar(false);

        super.onViewCreated(view, savedInstanceState);

        overlayLayout = view.findViewById(R.id.vzb_overlay_layout);
        if(overlayLayout != null) {
            overlayLayout.setTag("overlay_layout");
            overlayLayout.setListener(this);
        }

        dismiss = view.findViewById(R.id.vzb_content_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCard("USER_TAPPED_ON_CLOSE");
            }
        });
    }

    /**
     * Dismisses first, then reports; the close button and an overlay dismissal both end here and
     * differ only in the reason string passed on to metrics.
     */
    public void closeCard(String closeReason) {
        dismiss();

        // Report the dismissal to the metrics provider
        sendCardDismissedEvent(closeReason);
    }

    public void sendCardDismissedEvent(String closeReason) {
        MetricsAdapter.cardDismissed(getCardName(), closeReason, null);
    }

    abstract public String getCardName();

    @Override
    public void onDestroy() {
        if(overlayLayout != null) {
            // Detaches this fragment as listener so a later overlay dismissal no longer calls back
            // into a destroyed fragment.
            overlayLayout.setListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onOverlayDismissed() {
        closeCard("USER_TAPPED_ON_SCREEN");
    }

    /**
     * Has an effect only after onViewCreated has found overlayLayout; before that, or when the
     * layout has no overlay view, the call does nothing.
     */
    public void setContentView(@LayoutRes int resourceId) {
        if(overlayLayout != null) {
            overlayLayout.setContentView(resourceId);
        }
    }

    /**
     * Returns true only when overlayLayout is a BottomSheetLayout and the callback was added; it
     * returns false when overlayLayout is null or is another kind of layout.
     */
    public boolean addBottomSheetStatusListener() {
        boolean isSuccessful = false;

        if(overlayLayout instanceof BottomSheetLayout) {
            ((BottomSheetLayout) overlayLayout).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    onBottomSheetStateChanged(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            isSuccessful = true;
        }

        return isSuccessful;
    }

    /**
     * Empty hook; subclasses override it to react to the BottomSheetBehavior state constants that
     * the callback forwards.
     */
    public void onBottomSheetStateChanged(int newState) {
    }
}
