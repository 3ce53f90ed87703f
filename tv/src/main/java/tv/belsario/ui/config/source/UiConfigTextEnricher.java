package tv.belsario.ui.config.source;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Logger;

/**
 * Replaces placeholder tokens in config texts. Text tokens such as <app_name>,
 * <remote_device_screen_type> and the screen device tokens get strings. Image tokens get a space
 * carrying an ImageSpan.
 */
public final class UiConfigTextEnricher {
    /**
     * Constants
     */
    public static final String LOG_TAG = "UiConfigTextEnricher";
    /**
     * Keys are matched as literal text. Each occurrence is replaced by one space that carries the
     * mapped drawable.
     */
    public static final Map<String, ImageMapValue> ENRICHED_TEXT_IMAGE_MAP = new HashMap<String, ImageMapValue>() {{
        put("<icon_cast>", new ImageMapValue(R.drawable.vzb_ic_media_route_off_mono_dark, R.attr.vzb_tertiaryColor));
    }};

    /**
     * Members
     */
    @NonNull
    public final Context context;

    public UiConfigTextEnricher(@NonNull Context context) {
        // Holds the application context so a long-lived enricher does not keep an Activity alive.
        // A null context is stored as is; the device type then reads "local device" and the app
        // name reads "".
        this.context = context != null ? context.getApplicationContext() : context;
    }

    /**
     * Replaces the remote device screen type and app name tokens and then
     * replaces image tokens with their drawables.
     */
    @NonNull
    public CharSequence enrichText(@Nullable CharSequence text) {
        // Null is treated as empty, and empty input comes back as an empty string without spans.
        CharSequence enrichedText = text != null ? text : "";

        if (!TextUtils.isEmpty(enrichedText)) {
            // String tokens are replaced before image tokens because toString discards any spans
            // already on the input. The image spans are therefore added last.
            String stringToEnrich = enrichedText.toString()
                    .replace("<remote_device_screen_type>", getRemoteDeviceScreenType())
                    .replace("<app_name>", getAppName());

            enrichedText = enrichTextWithImage(stringToEnrich);
        }

        return enrichedText;
    }


    /**
     * Enriches a given {@link String} with the remote device information and then
     * with the screen device information.
     *
     * @param stringToEnrich  The {@link String} to be enriched.
     * @param connectedDevice A {@link DeviceInstance} representing the screen device.
     *                        Can be null, in which case the screen device tokens are
     *                        left as they are.
     * @return The enriched {@link String}.
     */
    @NonNull
    public String enrichText(@Nullable String stringToEnrich, @Nullable DeviceInstance connectedDevice) {
        String enrichedString = stringToEnrich != null ? stringToEnrich : "";

        if (TextUtils.isEmpty(enrichedString)) {
            return enrichedString;
        }

        // First enrich with remote device information

        enrichedString = enrichText(enrichedString).toString();

        // Now enrich with screen device information

        // Device Type
        if (connectedDevice != null) {
            // The text is already plain here, since toString above dropped the image spans and
            // left bare spaces. With a null device, both screen tokens stay in the text. A missing
            // type name becomes "TV" and a missing friendly name becomes "".
            if (connectedDevice.getDeviceType().mDeviceName != null) {
                enrichedString = enrichedString.replace("<screen_device_type>",
                        connectedDevice.getDeviceType().mDeviceName);
            } else {
                enrichedString = enrichedString.replace("<screen_device_type>", "TV");
            }

            // Device Name
            if (connectedDevice.mFriendlyName != null) {
                enrichedString = enrichedString.replace("<screen_friendly_name>",
                        connectedDevice.mFriendlyName);
            } else {
                enrichedString = enrichedString.replace("<screen_friendly_name>", "");
            }
        }

        return enrichedString;
    }


    /**
     * Enriches a string using a pair key/value.
     *
     * @param stringToEnrich The {@link String} to be enriched.
     * @param key            string to replace
     * @param value          new string
     * @return The enriched {@link String}.
     */
    @NonNull
    public String enrichText(@Nullable String stringToEnrich, @Nullable String key, @Nullable String value) {
        // Null or empty input returns "". An empty key or value leaves the text unchanged, so this
        // overload cannot blank out a token.
        String enrichedString = !TextUtils.isEmpty(stringToEnrich) ? stringToEnrich : "";

        if (!TextUtils.isEmpty(key) && enrichedString.length() > 0 && !TextUtils.isEmpty(value)) {
            // replaceAll reads key as a regular expression and value as a replacement pattern. A
            // "$" or "\" in value, or regex metacharacters in key, change the result, whereas the
            // other overloads use literal replace.
            enrichedString = enrichedString.replaceAll(key, value);
        }

        return enrichedString;
    }


    /**
     * Enriches a given {@link String} with the HashMap of keys/values to replace
     * them with.
     *
     * @param stringToEnrich The {@link String} to be enriched.
     * @param enrichMap      A HashMap<String, String> of the keys to search for and replace with values.
     * @return The enriched {@link String}.
     */
    public String enrichText(@Nullable String stringToEnrich, Map<String, String> enrichMap) {
        String enrichedString = stringToEnrich != null ? stringToEnrich : "";

        if (!TextUtils.isEmpty(enrichedString)) {

            // enrichMap must be non-null whenever the text is non-empty. Entries are applied in
            // HashMap order, so if one value contains another key, the result depends on that
            // order.
            for (Map.Entry<String, String> entry : enrichMap.entrySet()) {
                // Replace the keys with the values
                enrichedString = enrichedString.replace(entry.getKey(), entry.getValue());
            }
        }

        return enrichedString;

    }

    @NonNull
    public final String getRemoteDeviceScreenType() {
        // Falls back to "local device" only when no context is held.
        String remoteDeviceScreenType = "local device";

        if (this.context != null) {
            if (UiUtils.isPhone(this.context)) {
                remoteDeviceScreenType = "phone";
            } else {
                remoteDeviceScreenType = "tablet";
            }
        }

        return remoteDeviceScreenType;
    }

    @NonNull
    public final String getAppName() {
        String appName = "";

        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();

            // Any failure, including a null context, is logged and yields "", so <app_name> is
            // then removed from the text.
            appName = String.valueOf(applicationInfo.loadLabel(context.getPackageManager()));
        } catch (Exception ex) {
            Logger.e(LOG_TAG, ex.getLocalizedMessage());
        }

        return appName;
    }


    /**
     * Replaces special tokens in input string with their corresponding drawable resources
     * if {@link #ENRICHED_TEXT_IMAGE_MAP} has a matching key/value pair.
     */
    @NonNull
    public final CharSequence enrichTextWithImage(@NonNull CharSequence textToReplaceImageTokens) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(textToReplaceImageTokens);
        for (Map.Entry<String, ImageMapValue> entry : ENRICHED_TEXT_IMAGE_MAP.entrySet()) {
            String imageToken = entry.getKey();
            ImageMapValue imageSpanValue = entry.getValue();

            try {
                String stringBuilderString = stringBuilder.toString();
                // The string is re-read after each replacement because indices shift as the token
                // shrinks to one character. For example, "a <icon_cast> b" becomes "a   b", and
                // the span starts at 2 and ends at 3.
                while (stringBuilderString.contains(imageToken)) {
                    int imageTokenStartIndex = stringBuilderString.indexOf(imageToken);

                    // Replace the token with a single space that carries the image span
                    stringBuilder.replace(
                            imageTokenStartIndex,
                            imageTokenStartIndex + imageToken.length(),
                            " "
                    );
                    stringBuilder.setSpan(
                            createImageSpan(imageSpanValue),
                            imageTokenStartIndex,
                            imageTokenStartIndex + 1,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    );

                    // We need to get the new string again because we have replaced the token
                    stringBuilderString = stringBuilder.toString();
                }
            } catch (Exception ex) {
                // A failure stops work on this token only. Earlier replacements stay in place and
                // the remaining map entries are still processed.
                Logger.w(LOG_TAG, ex.getLocalizedMessage());
            }
        }

        return stringBuilder;
    }

    @NonNull
    public final ImageSpan createImageSpan(@NonNull ImageMapValue imageMapValue) {
        // This ImageSpan is created only to load the drawable from its resource id through the
        // context.
        Drawable drawable = new ImageSpan(context, imageMapValue.drawableResource).getDrawable();
        FragmentActivity currentActivity = BelsarioUi.getStackManager().getRemoteActivity();
        // Tinting needs an activity because the attribute resolves against that activity's theme.
        // With no remote activity, or no tint attribute, the drawable keeps its own colours.
        if (currentActivity != null && imageMapValue.requiresColorFilter()) {
            // Tint the drawable with the color resolved from the theme attribute
            @ColorInt int color = UiUtils.resolveColorFromAttr(currentActivity, imageMapValue.drawableTintAttribute);
            // mutate() keeps the colour filter off the constant state shared by other drawables
            // loaded from the same resource.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
    }

    public static class ImageMapValue {
        @DrawableRes
        public final int drawableResource;
        @AttrRes
        public final int drawableTintAttribute;

        public ImageMapValue(@DrawableRes int drawableResource) {
            // -1 marks "no tint attribute", and requiresColorFilter tests for exactly that value.
            this(drawableResource, -1);
        }

        public ImageMapValue(@DrawableRes int drawableResource, @AttrRes int drawableTintAttribute) {
            this.drawableResource = drawableResource;
            this.drawableTintAttribute = drawableTintAttribute;
        }

        public final boolean requiresColorFilter() {
            return drawableTintAttribute != -1;
        }
    }
}
