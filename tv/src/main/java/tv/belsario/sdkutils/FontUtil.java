package tv.belsario.sdkutils;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import tv.belsario.api.BelsarioContext;
import tv.belsario.utils.Logger;

/**
 * Looks up a typeface in four places, in this order: the caller's assets, the app's assets, the
 * caller's font resources, then the app's font resources. The first non-null result wins. Failures
 * are only logged at verbose level, so a miss everywhere just returns null.
 */
public class FontUtil {
    public static final String LOG_TAG = "FontUtil";

    @Nullable
    public static Typeface getCustomTypeface(Context context, String path) {
        Typeface typeface = null;

        // return nothing if path is null
        if (path == null) {
            return null;
        }

        // check if path is within VZB SDK assets folder
        if (context != null) {
            try {
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), path);
            } catch (Exception e) {
                Logger.v(LOG_TAG, "Exception occurred while creating a typeface from SDK assets");
            }
        }

        // check if path is within app assets folder
        if (typeface == null) {
            try {
                // The app context is taken from BelsarioContext. When it is null, this source is
                // skipped and the search goes on.
                Context appContext = BelsarioContext.getInstance().getApplicationContext();
                if (appContext != null) {
                    typeface = Typeface.createFromAsset(appContext.getAssets(), path);
                }
            } catch (Exception e) {
                Logger.v(LOG_TAG, "Exception occurred while creating a typeface from app assets");
            }
        }

        // check if path is within SDK font resources folder
        if (typeface == null && context != null) {
            try {
                // Here path is treated as a font resource name, not a file path. getIdentifier
                // yields 0 when no such font exists, so the lookup below fails, is caught, and
                // typeface stays null.
                int resourceId = context.getResources().getIdentifier(path, "font", context.getPackageName());
                typeface = ResourcesCompat.getFont(context, resourceId);
            } catch (Exception e) {
                Logger.v(LOG_TAG, "Exception occurred while creating a typeface from SDK resources");
            }
        }

        // check if path is within app font resources folder
        if (typeface == null) {
            try {
                Context appContext = BelsarioContext.getInstance().getApplicationContext();
                if (appContext != null) {
                    int resourceId = appContext.getResources().getIdentifier(path, "font", appContext.getPackageName());
                    typeface = ResourcesCompat.getFont(appContext, resourceId);
                }
            } catch (Exception e) {
                Logger.v(LOG_TAG, "Exception occurred while creating a typeface from app resources");
            }
        }

        return typeface;
    }
}
