/*
 * Static UI helpers: read theme attributes into colors, drawables, alpha and booleans, and tint
 * drawables with them; load URL images through the shared ImageCache and AsyncHttp; map a
 * DeviceInstance's type and power state to icon and selector-color resources; read orientation and
 * size class; and snapshot an activity's content view. Both image loaders check the memory cache
 * by URL first, and on a miss fetch with an image Accept header, decode a downsampled bitmap,
 * cache it under the same URL, then deliver it.
 */
package tv.belsario.sdkutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class UiUtils {
    public static final String LOG_TAG = "UiUtils";
    /**
     * Width and height requested from the sampled decoder for every fetched image, so cached
     * bitmaps are sized for small thumbnails.
     */
    public static final int DEFAULT_SAMPLE_DIMEN = 300;

    /**
     * mutate() gives this drawable its own state, so the filter does not spread to other drawables
     * loaded from the same resource; SRC_ATOP keeps the drawable's shape and alpha but replaces
     * its color.
     */
    public static void tintDrawable(Context context, Drawable drawable, int colorAttr) {
        drawable.mutate().setColorFilter(resolveColorFromAttr(context, colorAttr), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Alpha comes from an integer attribute on the 0–255 scale and falls back to 0 when unset,
     * which makes the drawable fully transparent.
     */
    public static void tintDrawable(Context context, Drawable drawable, int colorAttr, int alphaAttr) {
        int color = resolveColorFromAttr(context, colorAttr);
        int alpha = resolveAlphaFromAttr(context, alphaAttr);
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        drawable.mutate().setAlpha(alpha);
        Logger.v(LOG_TAG, "TINTING DRAWABLE - COLOR =" + color  + " ALPHA = " + alpha);
    }

    /**
     * With resolveRefs true, a reference chain such as an attribute pointing at a color resource
     * is followed to its final value. If the attribute is absent from the theme, data keeps its
     * initial 0, which reads as transparent black.
     */
    public static int resolveColorFromAttr(Context context, int colorAttr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, typedValue, true);
        return typedValue.data;
    }

    /**
     * The one-element array makes index 0 the requested attribute. Recycling returns the
     * TypedArray to the framework pool, so it must come after the value is read. Returns null when
     * the attribute is unset.
     */
    public static Drawable resolveDrawableFromAttr(Context context, int drawableAttr) {
        int[] attribute = new int[] { drawableAttr };
        TypedArray a = context.getTheme().obtainStyledAttributes(attribute);
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    /**
     * Returns 0 when the attribute is unset or the theme lacks it.
     */
    public static int resolveAlphaFromAttr(Context context, int alphaAttr) {
        int[] attribute = new int[] { alphaAttr };
        TypedArray a = context.getTheme().obtainStyledAttributes(attribute);
        int alpha = a.getInteger(0, 0);
        a.recycle();
        return alpha;
    }

    /**
     * Returns false when the attribute is unset.
     */
    public static boolean resolveBooleanFromAttr(Context context, int booleanAttr) {
        int[] attribute = new int[] { booleanAttr };
        TypedArray a = context.getTheme().obtainStyledAttributes(attribute);
        boolean value = a.getBoolean(0, false);
        a.recycle();
        return value;
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Other types, such as vectors, go to
     * BitmapFactory, which yields null for non-bitmap resources. Any exception is logged, and null
     * is returned.
     */
    public static Bitmap convertDrawableToBitmap(Context context, int drawableId) {
        try {
            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                return BitmapFactory.decodeResource(context.getResources(), drawableId);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error converting drawable to bitmap", e);
            return null;
        }
    }

    /**
     * On a cache hit the view is set at once and no request is made. A failed request is only
     * logged, and a decode error is only printed, so in both cases the view keeps whatever image
     * it had.
     */
    public static void getImageAsync(final ImageView imageView, final String url) {

        // Check cache first
        final Bitmap cachedImg = ImageCache.getInstance().getBitmapFromMemCache(url);
        if (cachedImg != null) {
            imageView.setImageBitmap(cachedImg);
            return;
        }

        // Fetch from url with acceptable mime-type
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept", "image/*");

        AsyncHttp.getInstance().get(url, headerMap, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] imgBytes) {

                try {
                    Logger.d(LOG_TAG, "Setting image view");
                    // The decoder is asked for about 300×300, so large downloads are not kept at
                    // full size in memory or in the cache.
                    Bitmap image = BitmapHelper.decodeSampledBitmapFromByteArray(imgBytes, DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);
                    // Cache in memory
                    ImageCache.getInstance().addBitmapToMemoryCache(url, image);
                    imageView.setImageBitmap(image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] imgBytes, Throwable e) {
                Logger.d(LOG_TAG, "failed to fetch image: " + e);
            }
        });
    }

    /**
     * cb may be null, and then a fetch only fills the cache. Every outcome reaches a non-null cb
     * exactly once: a cache hit or decoded bitmap through onSuccess, and a decode exception or
     * request failure through onFailure with a GENERIC_ERROR.
     */
    public static void getImageAsync(final String url, final ICommandCallback<Bitmap> cb) {

        // Check cache first
        Bitmap cachedImg = ImageCache.getInstance().getBitmapFromMemCache(url);
        if (cachedImg != null) {
            if (cb != null) {
                cb.onSuccess(cachedImg);
            }
            return;
        }

        // Fetch from url with acceptable mime-type
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept", "image/*");

        AsyncHttp.getInstance().get(url, headerMap, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] imgBytes) {

                try {
                    Logger.d(LOG_TAG, "fetched image!");
                    Bitmap image = BitmapHelper.decodeSampledBitmapFromByteArray(imgBytes, DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);

                    // Cache in memory
                    ImageCache.getInstance().addBitmapToMemoryCache(url, image);

                    // Pass to callback
                    if (cb != null) {
                        cb.onSuccess(image);
                    }
                } catch (Exception e) {
                    if (cb != null)
                        cb.onFailure(BelsarioError.newError ("GENERIC_ERROR", e.getLocalizedMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] imgBytes, Throwable e) {
                Logger.d(LOG_TAG, "failed to fetch image: " + e);

                // A null throwable gets fixed fallback text in place of a message.
                if (cb != null)
                    cb.onFailure (BelsarioError.newError ("GENERIC_ERROR",
                            e != null ? e.getLocalizedMessage() : "Unknown error getting Image Async"));
            }
        });

    }

    /**
     * ratio is meant to lie from 0 to 1 and replaces the original alpha. For example, 0.5 gives
     * (int)127.5 = 127, so about half-opaque with the same RGB.
     */
    public static int alphaColor(double ratio, int originalColor) {
        return Color.argb((int) (255 * ratio),
                Color.red(originalColor),
                Color.green(originalColor),
                Color.blue(originalColor));
    }

    /**
     * Model-name checks ignore case and take the first match, so a name containing both "stick"
     * and "tcl" gets the stick icon. mModelName must be non-null for the test device, Roku, Fire
     * TV and Chromecast types. The test device reuses the Roku icons, ANDROID has no on/off
     * variant, and unlisted types get the Belsario logo.
     */
    public static int getDeviceInstanceThumbnailResource(DeviceInstance device) {
        switch (device.getDeviceType()) {
            case TEST_DEVICE:
            case ROKU:
                // The model name is lowercased before each test, so "TCL Roku TV" skips "stick",
                // matches "tcl", and gets the TCL icon in the on or off state.
                if (device.mModelName.toLowerCase().contains("stick"))
                    return device.isOn() ? R.drawable.vzb_ic_roku_stick_active : R.drawable.vzb_ic_roku_stick_inactive;
                else if (device.mModelName.toLowerCase().contains("tcl"))
                    return device.isOn() ? R.drawable.vzb_ic_tcl_active : R.drawable.vzb_ic_tcl_inactive;
                return device.isOn() ? R.drawable.vzb_ic_roku_active : R.drawable.vzb_ic_roku_inactive;
            case FIRETV:
                if (device.mModelName.toLowerCase().contains("stick"))
                    return device.isOn() ? R.drawable.vzb_ic_firetv_stick_active : R.drawable.vzb_ic_firetv_stick_inactive;
                return device.isOn() ? R.drawable.vzb_ic_firetv_active : R.drawable.vzb_ic_firetv_inactive;
            case CHROMECAST:
                // For example, a model name containing "Nexus" gets the Nexus icon, and any other
                // Chromecast gets the generic cast icon.
                if (device.mModelName.toLowerCase().contains("nexus"))
                    return device.isOn() ? R.drawable.vzb_ic_nexus_active : R.drawable.vzb_ic_nexus_inactive;
                return device.isOn() ? R.drawable.vzb_ic_googlecast_active : R.drawable.vzb_ic_googlecast_inactive;
            case LG_NETCAST:
            case LG_WEBOS:
                return device.isOn() ? R.drawable.vzb_ic_lg_active : R.drawable.vzb_ic_lg_inactive;
            case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:
                return device.isOn() ? R.drawable.vzb_ic_samsung_active : R.drawable.vzb_ic_samsung_inactive;
            case SONY_BDP:
                return device.isOn() ? R.drawable.vzb_ic_sony_bdp_active : R.drawable.vzb_ic_sony_bdp_inactive;
            case SONYTV_2014:
            case SONY_ANDROID_TV:
                return device.isOn() ? R.drawable.vzb_ic_sony_active : R.drawable.vzb_ic_sony_inactive;
            case VIZIO:
            case VIZIO_SMARTCAST:
                return device.isOn() ? R.drawable.vzb_ic_vizio_active : R.drawable.vzb_ic_vizio_inactive;
            case XBOX_ONE:
                return device.isOn() ? R.drawable.vzb_ic_xbox_one_active : R.drawable.vzb_ic_xbox_one_inactive;
            case ANDROID:
                return R.drawable.vzb_ic_phone;
            default:
                return R.drawable.vzb_belsario_logo;
        }
    }

    /**
     * Returns a color resource id for the caller to resolve, not a color value. Fewer types are
     * mapped than for thumbnails: TEST_DEVICE, Sony TVs, Vizio, Xbox, ANDROID and any unlisted
     * type all fall to the phone selector.
     */
    @ColorRes
    public static int getDeviceSelectorColor(DeviceInstance device) {
        switch (device.getDeviceType()) {
            case ROKU:
                return R.color.vzb_device_roku_selector;
            case FIRETV:
                return R.color.vzb_device_firetv_selector;
            case CHROMECAST:
                return R.color.vzb_device_chromecast_selector;
            case LG_NETCAST:
            case LG_WEBOS:
                return R.color.vzb_device_lg_selector;
            case SAMSUNGTV_SMART:
            case SAMSUNGTV_TIZEN:
                return R.color.vzb_device_samsung_selector;
            case SONY_BDP:
                return R.color.vzb_device_sony_bdp_selector;
            default:
                return R.color.vzb_device_phone_selector;
        }
    }

    /**
     * A null context, or an orientation that is neither portrait nor landscape, makes both this
     * and isLandscape return false.
     */
    public static boolean isPortrait(Context context) {
        if (context != null) {
            Configuration ctxConfig = context.getResources().getConfiguration();
            return ctxConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        } else {
            return false;
        }
    }

    public static boolean isLandscape(Context context) {
        if (context != null) {
            Configuration ctxConfig = context.getResources().getConfiguration();
            return ctxConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return false;
        }
    }

    /**
     * The split uses smallestScreenWidthDp, which does not change with rotation. For example, 411
     * dp counts as a phone and 800 dp as a tablet. A null context makes both isPhone and isTablet
     * return false.
     */
    public static boolean isPhone(Context context) {
        if (context != null) {
            Configuration ctxConfig = context.getResources().getConfiguration();
            return ctxConfig.smallestScreenWidthDp < 600;
        } else {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        if (context != null) {
            Configuration ctxConfig = context.getResources().getConfiguration();
            return ctxConfig.smallestScreenWidthDp >= 600;
        } else {
            return false;
        }
    }

    /**
     * Returns null for a null activity. Otherwise it renders the content view, which holds the
     * activity's layout without the window decor.
     */
    @Nullable
    public static Bitmap captureViewHierarchy(@Nullable Activity activity) {
        Bitmap bm = null;
        if (activity != null) {
            View contentView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
            contentView.setDrawingCacheEnabled(true);
            // Zero specs are MeasureSpec.UNSPECIFIED, so the view is measured at whatever size its
            // content asks for.
            contentView.measure(0, 0);
            // The bitmap is built while the drawing cache is still enabled, and only then is the
            // cache turned off.
            bm = Bitmap.createBitmap(contentView.getDrawingCache());
            contentView.setDrawingCacheEnabled(false);
        }
        return bm;
    }

}
