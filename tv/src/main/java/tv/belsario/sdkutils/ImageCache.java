/*
 * One lazily built instance, created under the class lock, serves every caller. Null keys are
 * never looked up or stored, and null bitmaps are never stored.
 */
package tv.belsario.sdkutils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Fetched images kept in memory by URL, up to an eighth of the heap, least recently used first out.
 */
public final class ImageCache {

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache() {
        // The budget is in kilobytes, e.g. a 268435456-byte heap gives 268435456 / 1024 / 8 =
        // 32768.
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts each entry in kilobytes, the same unit as the budget. A bitmap under 1024
                // bytes counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
