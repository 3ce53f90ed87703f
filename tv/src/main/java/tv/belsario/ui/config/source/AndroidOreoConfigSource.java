/*
 * Wraps a parent UiConfigSource. On Android 8.0 it answers INTERSTITIAL for five card layouts; on
 * every other version each of those calls defers to the superclass, which was built with the
 * parent. All other layouts come from AbstractUiConfigSource unchanged.
 */
package tv.belsario.ui.config.source;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

/**
 * Forces the interstitial layout for several cards on Android Oreo.
 */
public class AndroidOreoConfigSource extends AbstractUiConfigSource {

    public AndroidOreoConfigSource(@Nullable UiConfigSource parent) {
        super(parent);
    }

    public final boolean isAndroidOreo() {
        // Matches API level 26 only. Android 8.1 reports O_MR1 (27), so those devices keep the
        // parent's layouts.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        // The check runs on every call, so on API 26 the parent is never consulted for this
        // layout.
        if (isAndroidOreo()) {
            return LayoutsConfig.CardLayout.INTERSTITIAL;
        }
        return super.getCardCastIntroductionLayout();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        if (isAndroidOreo()) {
            return LayoutsConfig.CardLayout.INTERSTITIAL;
        }
        return super.getCardSmartInstallLayout();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        if (isAndroidOreo()) {
            return LayoutsConfig.CardLayout.INTERSTITIAL;
        }
        return super.getCardCastIconLayout();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        if (isAndroidOreo()) {
            return LayoutsConfig.CardLayout.INTERSTITIAL;
        }
        return super.getFindingDeviceLayout();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        if (isAndroidOreo()) {
            return LayoutsConfig.CardLayout.INTERSTITIAL;
        }
        return super.getCardSmartPlayLayout();
    }
}
