package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The companion banner of an ad, shown over the player card's poster while the ad plays.
 */
public class BelsarioCompanionCardView extends ImageView {

    public BelsarioCompanionCardView(Context context) {
        super(context);
    }

    public BelsarioCompanionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsarioCompanionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Removes the banner once the ad is over.
     */
    public void clear() {
        setImageDrawable(null);
        setVisibility(GONE);
    }
}
