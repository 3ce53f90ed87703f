package tv.belsario.sdkutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images no larger than needed: the bitmap is subsampled by the largest power of two that
 * keeps it at least the requested size.
 */
public final class BitmapHelper {

    private BitmapHelper() {
    }

    /**
     * @return the bitmap, or null when the bytes are not an image
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = 1;
        while (options.outHeight / (options.inSampleSize * 2) >= reqHeight
                && options.outWidth / (options.inSampleSize * 2) >= reqWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
