/*
 * Supplies UI flow settings from the cloud-backed ConfigManager, layered over the superclass
 * value, with the previous source handed to the superclass constructor. Each overridden getter
 * first takes the superclass value, then asks getUiConfig for the current UIConfig and replaces
 * the value only when that config exists and its matching has-flag is set. No UIConfig is cached,
 * so every getter call queries the ConfigManager again. A config that is not ready leaves the
 * superclass value in place, and getters not overridden here fall through to the superclass
 * unchanged.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.utils.Logger;

public final class LegacyCloudUiConfigSource extends AbstractUiConfigSource {
    public static final String LOG_TAG = "LegacyCloudUiConfigSource";

    @NonNull
    public final ConfigManager configManager;

    /**
     * previousUiConfigSource may be null and is used here only as the argument to the superclass
     * constructor.
     */
    public LegacyCloudUiConfigSource(@Nullable UiConfigSource previousUiConfigSource, @NonNull ConfigManager configManager) {
        super(previousUiConfigSource);

        this.configManager = configManager;
    }

    @Nullable
    public final UIConfig getUiConfig() {
        try {
            return configManager.getUIConfig();
        } catch (ConfigDBException e) {
            Logger.w(LOG_TAG, "UI Config not ready");
            return null;
        }
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        // The superclass value is read first so it serves as the default whenever the cloud config
        // is null or the field is unset.
        boolean result = super.getFlowHelpShowFirstTimeOnCastIcon();
        UIConfig cloudConfig = getUiConfig();
        // The has-check tells an unset field apart from an explicit false, so a cloud value of
        // false still overrides a superclass value of true.
        if (cloudConfig != null && cloudConfig.hasShouldShowFirstTimeUserHelp()) {
            result = cloudConfig.shouldShowFirstTimeUserHelpCard();
        }

        return result;
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        boolean result = super.getFlowDeepLinkShowDeviceSelection();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldShowDeviceSelectionCardOnDeepLink()) {
            result = cloudConfig.shouldShowDeviceSelectionCardOnDeepLink();
        }

        return result;
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        boolean result = super.getFlowSmartNotificationShowDeviceSelection();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldShowDeviceSelectionCardOnSmartNotification()) {
            result = cloudConfig.shouldShowDeviceSelectionCardOnSmartNotification();
        }

        return result;
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        boolean result = super.getFlowSwitchVideoShowOnSmartPlay();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldShowSwitchVideoCard()) {
            result = cloudConfig.shouldShowSwitchVideoCard();
        }

        return result;
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        boolean result = super.getFlowDisconnectPlayOnPhone();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldPlayOnPhoneOnDisconnect()) {
            result = cloudConfig.shouldPlayOnPhoneOnDisconnect();
        }

        return result;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // With a superclass frequency of 3 and a cloud config whose frequency field is set to 5,
        // the result is 5; if the field is unset or the config is not ready, 3 is kept. The cloud
        // value is taken as is, with no range check.
        int result = super.getFlowSmartPlayFrequency();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasSmartPlayCardFrequency()) {
            result = cloudConfig.getSmartPlayCardFrequency();
        }

        return result;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        boolean result = super.getFlowSmartPlayPersistAcrossSessions();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldPersistSmartPlayAcrossSessions()) {
            result = cloudConfig.shouldPersistSmartPlayAcrossSessions();
        }

        return result;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        boolean result = super.getFlowSmartPlayRepeatUntilUserSelectsDevice();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldRepeatSmartPlayUntilUserSelectsDevice()) {
            result = cloudConfig.shouldRepeatSmartPlayUntilUserSelectsDevice();
        }

        return result;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        boolean result = super.getFlowSmartPlayInvokePlayOnLocalDevice();
        UIConfig cloudConfig = getUiConfig();
        if (cloudConfig != null && cloudConfig.hasShouldSmartPlayInvokePlayOnLocalDevice()) {
            result = cloudConfig.shouldSmartPlayInvokePlayOnLocalDevice();
        }

        return result;
    }

    @Override
    public boolean shouldSyncReconnect() {
        boolean result = super.shouldSyncReconnect();
        UIConfig cloudConfig = getUiConfig();
        // Same layering as the other getters, written as nested checks; the outcome is identical
        // to the combined condition used elsewhere.
        if (cloudConfig != null) {
            if (cloudConfig.hasShouldSyncReconnect()) {
                result = cloudConfig.shouldSyncReconnect();
            }
        }
        return result;
    }
}
