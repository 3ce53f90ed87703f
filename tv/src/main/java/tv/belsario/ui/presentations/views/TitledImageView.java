package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import tv.belsario.repackaged.TitledImageViewV4;

/**
 * A video's title, subtitle and poster (TitledImageViewV4), on whose poster the cards stack their
 * own views: a status view over the whole poster, a button in its lower right corner. The cards
 * bring their own button, so the built-in extend button stays hidden.
 */
public class TitledImageView extends TitledImageViewV4 {

    public TitledImageView(Context context) {
        this(context, null);
    }

    public TitledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideExtendButton();
    }

    public void loadImageURL(String url) {
        loadPosterImage(url, null);
    }

    public void stackViewOnImage(View view) {
        getImageContainer().addView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void stackViewOnImageBottomRight(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        getImageContainer().addView(view, params);
    }
}
