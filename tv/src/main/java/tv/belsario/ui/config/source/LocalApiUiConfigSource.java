/*
 * Supplies UI flow settings directly from a LayoutsConfig given at construction. Unlike the cloud
 * source, each override returns the LayoutsConfig value with no call to the superclass, so for
 * these settings the previous source never contributes. Only methods not overridden here reach the
 * superclass. It also answers getChromecastSyncType, which the cloud source leaves to the
 * superclass.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.api.LayoutsConfig;

public final class LocalApiUiConfigSource extends AbstractUiConfigSource {

    @NonNull
    public final LayoutsConfig layoutsConfig;

    /**
     * previousUiConfigSource is passed to the superclass and only affects settings this class does
     * not override.
     */
    public LocalApiUiConfigSource(@Nullable UiConfigSource previousUiConfigSource, @NonNull LayoutsConfig layoutsConfig) {
        super(previousUiConfigSource);
        this.layoutsConfig = layoutsConfig;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        return layoutsConfig.getSmartPlayCardFrequency();
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        return layoutsConfig.shouldPersistSmartPlayAcrossSessions();
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        return layoutsConfig.shouldRepeatSmartPlayUntilUserSelectsDevice();
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        return layoutsConfig.shouldSmartPlayInvokePlayOnLocalDevice();
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        return layoutsConfig.shouldShowDeviceSelectionCardOnDeepLink();
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        return layoutsConfig.shouldPlayOnPhoneOnDisconnect();
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        return layoutsConfig.shouldShowSwitchVideoCard();
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        return layoutsConfig.shouldShowDeviceSelectionCardOnSmartNotification();
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        return layoutsConfig.shouldShowFirstTimeUserHelpCard();
    }

    @Override
    public boolean shouldSyncReconnect() {
        return layoutsConfig.shouldSyncReconnect();
    }

    @NonNull
    @Override
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // Declared non-null by the interface, so the result depends on LayoutsConfig always
        // supplying a sync type.
        return layoutsConfig.getChromecastSyncType();
    }
}
