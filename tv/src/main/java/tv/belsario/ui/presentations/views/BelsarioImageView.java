package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.ICommandCallback;

/**
 * The SDK's image view; it can show an image fetched from a URL (cached in memory by URL).
 */
public class BelsarioImageView extends ImageView {

    public BelsarioImageView(Context context) {
        this(context, null);
    }

    public BelsarioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fetches the image and shows it; a failed fetch leaves the current image.
     */
    public void setImageUrl(String url) {
        UiUtils.getImageAsync(this, url);
    }

    /**
     * Fetches the image and hands it to callback on the UI thread, without showing it: the caller
     * decides what to do with it.
     */
    public void setImageUrl(String url, ICommandCallback<Bitmap> callback) {
        UiUtils.getImageAsync(url, callback);
    }

    public void loadImage(String url, ICommandCallback<Bitmap> callback) {
        setImageUrl(url, callback);
    }
}
