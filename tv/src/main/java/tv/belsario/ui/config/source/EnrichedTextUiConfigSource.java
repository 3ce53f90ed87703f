package tv.belsario.ui.config.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outermost source of UiConfigManager's chain. The card texts that may carry spans (the
 * CharSequence getters) come out enriched: <app_name>, <remote_device_screen_type> and the image
 * tokens are replaced through UiConfigTextEnricher. Everything else passes through unchanged.
 */
public final class EnrichedTextUiConfigSource extends AbstractUiConfigSource {

    @NonNull
    public final UiConfigTextEnricher textEnricher;

    public EnrichedTextUiConfigSource(@Nullable UiConfigSource previousUiConfigSource, @NonNull Context context) {
        super(previousUiConfigSource);
        textEnricher = new UiConfigTextEnricher(context);
    }

    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {
        return textEnricher.enrichText(super.getCardCastIntroductionSubtitle());
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        return textEnricher.enrichText(super.getCardSmartInstallSubtitle());
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        return textEnricher.enrichText(super.getCardSmartInstallMultiDeviceTitle());
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        return textEnricher.enrichText(super.getCardSmartInstallMultiDeviceSubtitle());
    }
}
