/*
 * Answers UI questions about flows, cards, layouts and the Chromecast sync type by taking a
 * fallback from the superclass and then, where possible, a value from the config manager. A call
 * enters one getter and first gets the superclass value. It then gets the current UIConfig through
 * getUiConfig and walks a fixed chain of nested config objects, either the flow branch or the card
 * branch, down to one leaf. The manager reference is the only state this class holds, and nothing
 * read through it is kept between calls. Each getter computes its fallback before the cloud read
 * so that both branches of its null check have a value ready. Several layout names and the sync
 * method are parsed into enums; a parse failure is logged and the fallback is kept.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Cloud-backed UI configuration source. Every override first asks the superclass for its value,
 * then lets the UI config held by the config manager replace it. When that config cannot be read,
 * the superclass value is returned unchanged. The superclass value is therefore the fallback for
 * every setting: changing a default there changes what this class returns whenever the cloud
 * config is absent or has no entry for that setting.
 */
@SuppressWarnings("unchecked")
public class CloudUiConfigSource extends AbstractUiConfigSource {

    /**
     * Every Logger call in this class uses this tag: the not-ready warning, the layout-parse
     * warnings and both error lines in getChromecastSyncType. Filtering logs on it therefore shows
     * every message this class writes.
     */
    private static final String LOG_TAG = "CloudUiConfigSource";

    /**
     * Read on every getter call and never cached here, so each call sees whatever config the
     * manager holds at that moment.
     */
    @NonNull
    private final ConfigManager configManager;

    /**
     * previousUiConfigSource may be null and is only handed to the superclass; this class never reads it.
     * configManager must not be null, because every getter and getChromecastSyncType dereference
     * it without a check.
     */
    public CloudUiConfigSource(@Nullable UiConfigSource previousUiConfigSource, @NonNull ConfigManager configManager) {
        // Java runs this super call before configManager is assigned. An overridden getter reached
        // from the superclass constructor would therefore still see a null configManager.
        super(previousUiConfigSource);

        // The manager is stored without a null check. A null manager is not caught here; it fails
        // with NullPointerException at the first call to getUiConfig or getChromecastSyncType.
        this.configManager = configManager;
    }

    /**
     * Returns null rather than throwing while the config database is not ready, so a getter called
     * early still answers with its default instead of failing. It is called once per getter, so
     * two getters called back to back can disagree if the config becomes ready between them.
     */
    @Nullable
    private UIConfig getUiConfig() {
        // Only ConfigDBException is caught. Any other exception that getUIConfig throws, including
        // runtime exceptions, passes through this method into the calling getter.
        try {
            return this.configManager.getUIConfig();
        }
        catch (ConfigDBException e) {
            // Logged only at warning level because callers treat the null as "use the default"
            // rather than as a failure.
            Logger.w(LOG_TAG, "UI Config not ready");
            // Callers check only for this null. A non-null UIConfig is used as returned, and its
            // nested group objects are dereferenced without further checks.
            return null;
        }
    }

    //
    // UIFlowConfig -> CastIconFlowConfig
    //

    @Override
    public boolean getFlowCastIconEnable() {
        // Pattern shared by the plain getters below: the default is fetched before the config so
        // it can be passed into getValueOrDefault as the fallback. The superclass getter therefore
        // runs on every call, even when the cloud config supplies the value.
        boolean defaultValue = super.getFlowCastIconEnable();
        UIConfig uiConfig = getUiConfig();
        // Only the UIConfig is null-checked. getUIFlowConfig, getCastIconFlowConfig and enable are
        // dereferenced directly, so a null from any of them throws NullPointerException instead of
        // falling back. Example: with a null config and a superclass value of false, false is
        // returned and none of the chain runs.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIconFlowConfig().enable().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowCastIconFastCast() {
        boolean defaultValue = super.getFlowCastIconFastCast();
        UIConfig uiConfig = getUiConfig();
        // fastCast sits in the same cast-icon group as enable, but this getter never reads enable.
        // Each flag is resolved on its own, and any combining is left to callers.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIconFlowConfig().fastCast().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
        boolean defaultValue = super.getFlowCastIconShouldShowOnNoAvailableDevices();
        UIConfig uiConfig = getUiConfig();
        // Example: if the superclass gives false and a config is present whose entry yields true,
        // the result is true. The same call with no config gives false.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowOnNoAvailableDevices().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp() {
        boolean defaultValue = super.getFlowCastIconShouldShowHelp();
        UIConfig uiConfig = getUiConfig();
        // shouldShowHelp and shouldShowHelpOnAvailableDevices are separate leaves. A cloud entry
        // for one has no effect on what the other getter returns.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelp().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
        boolean defaultValue = super.getFlowCastIconShouldShowHelpOnAvailableDevices();
        UIConfig uiConfig = getUiConfig();
        // Each cast-icon getter calls getUIFlowConfig and getCastIconFlowConfig again. The group
        // objects are fetched anew on every call and never shared between getters in this class.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIconFlowConfig().shouldShowHelpOnAvailableDevices().getValueOrDefault(defaultValue) : defaultValue;
    }

    //
    // UIFlowConfig -> SmartHelpFlowConfig
    //
    @Override
    public int getFlowSmartHelpMinimumGapInHours() {
        // No range check is applied here: whatever integer the cloud config yields, including zero
        // or a negative number, is returned as is. Only a missing config forces the default.
        int defaultValue = super.getFlowSmartHelpMinimumGapInHours();
        UIConfig uiConfig = getUiConfig();
        // The hours gap is read from the smart-help group. The day-based gaps of the
        // cast-introduction and smart-install groups are separate leaves, and nothing here
        // converts units between them.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getMinimumGapInHours().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {
        boolean defaultValue = super.getFlowSmartHelpResetSmartPlay();
        UIConfig uiConfig = getUiConfig();
        // getResetSmartPlay is read from the smart-help group, not the smart-play group. A cloud
        // change to the smart-play section leaves this value as it was.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getSmartHelpFlowConfig().getResetSmartPlay().getValueOrDefault(defaultValue) : defaultValue;
    }

    //
    // UIFlowConfig -> CastIntroductionFlowConfig
    //
    @Override
    public boolean getFlowCastIntroductionEnable() {
        boolean defaultValue = super.getFlowCastIntroductionEnable();
        UIConfig uiConfig = getUiConfig();
        // This enable leaf belongs to the cast-introduction group and is separate from the
        // cast-icon enable above, although both are reached through the same kind of chain.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().enable().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {
        // Like the other integer settings, this method puts no bounds on the cloud value.
        int defaultValue = super.getFlowCastIntroductionMinimumGapInDays();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of 7 with a config entry yielding 30 gives 30. A superclass
        // value of 7 with no config gives 7.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getCastIntroductionFlowConfig().getMinimumGapInDays().getValueOrDefault(defaultValue) : defaultValue;
    }

    //
    // UIFlowConfig -> SmartInstallFlowConfig
    //
    @Override
    public boolean getFlowSmartInstallEnable() {
        boolean defaultValue = super.getFlowSmartInstallEnable();
        UIConfig uiConfig = getUiConfig();
        // Resolving this flag reads no other smart-install leaf, such as the gap, unpaired-device
        // or guided settings. A caller needing several of them calls each getter.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().enable().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays() {
        // The cloud value is passed through without bounds, the same as the other integer
        // settings.
        int defaultValue = super.getFlowSmartInstallMinimumGapInDays();
        UIConfig uiConfig = getUiConfig();
        // Same smart-install group as the enable flag, reached again from getUIFlowConfig. The int
        // comes back exactly as the leaf or the fallback supplies it.
        return uiConfig != null ? uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getMinimumGapInDays().getValueOrDefault(defaultValue) : defaultValue;
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {
        boolean defaultValue = super.getFlowSmartInstallIncludeUnpairedDevices();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of true with a config whose includeUnpairedDevices entry
        // yields false returns false. The other smart-install flags keep their own values.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getIncludeUnpairedDevices().getValueOrDefault(defaultValue)
                : defaultValue;
    }
    @Override
    public JSONObject getFlowSmartInstallGuided(String deviceName) {
        JSONObject defaultValue = super.getFlowSmartInstallGuided(deviceName);
        UIConfig uiConfig = getUiConfig();
        // deviceName reaches only the superclass call. getGuided takes no argument, so with a
        // config present the cloud side gives the same JSONObject lookup for every device name,
        // and only the fallback varies by name.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().getGuided().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public JSONObject getFlowGuidedAppInstall(String deviceName) {
        JSONObject defaultValue = super.getFlowGuidedAppInstall(deviceName);
        UIConfig uiConfig = getUiConfig();
        // As in getFlowSmartInstallGuided, deviceName shapes only the fallback.
        // getGuidedAppInstall is read from the separate guided-app-install flow group and takes no
        // name.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getGuidedAppInstallFlowConfig().getGuidedAppInstall().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowSmartInstallShowAllUninstalled() {
        boolean defaultValue = super.getFlowSmartInstallShowAllUninstalled();
        UIConfig uiConfig = getUiConfig();
        // showAllUninstalled uses the same null-only guard. A config whose smart-install group
        // object is null would throw here rather than fall back.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartInstallFlowConfig().showAllUninstalled().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> SmartPlayFlowConfig
    //
    @Override
    public boolean getFlowSmartPlayEnable() {
        boolean defaultValue = super.getFlowSmartPlayEnable();
        UIConfig uiConfig = getUiConfig();
        // First of the smart-play flow getters. Each calls getSmartPlayFlowConfig for itself, so
        // no smart-play value is shared or cached between them in this class.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().enable().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // No bounds or conversion here; the frequency is whatever the cloud config yields, or the
        // default without a config.
        int defaultValue = super.getFlowSmartPlayFrequency();
        UIConfig uiConfig = getUiConfig();
        // The leaf is getSmartPlayCardFrequency while the method is getFlowSmartPlayFrequency.
        // This line is the only place the two names are tied, so renaming either side means
        // editing it.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().getSmartPlayCardFrequency().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        boolean defaultValue = super.getFlowSmartPlayPersistAcrossSessions();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of false with a cloud entry of true gives true. If the
        // config later becomes unavailable, the next call gives false again, because nothing is
        // cached.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().persistSmartPlayCountAcrossSessions().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        boolean defaultValue = super.getFlowSmartPlayRepeatUntilUserSelectsDevice();
        UIConfig uiConfig = getUiConfig();
        // repeatUntilUserSelectsDevice is resolved only from its own leaf and the superclass
        // value. No other smart-play leaf changes the result.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().repeatUntilUserSelectsDevice().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        boolean defaultValue = super.getFlowSmartPlayInvokePlayOnLocalDevice();
        UIConfig uiConfig = getUiConfig();
        // The method only reads config and writes no field. Calling it repeatedly changes no state
        // in this class, and with an unchanged config it returns the same value.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartPlayFlowConfig().invokePlayOnLocalDevice().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> DeepLinkFlowConfig
    //
    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        boolean defaultValue = super.getFlowDeepLinkShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        // The deep-link group has a single leaf read in this class, so this getter is the only
        // reader of getDeepLinkFlowConfig here.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getDeepLinkFlowConfig().showDeviceSelection().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> DisconnectFlowConfig
    //
    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        boolean defaultValue = super.getFlowDisconnectPlayOnPhone();
        UIConfig uiConfig = getUiConfig();
        // playOnPhone is read from the disconnect group. Example: with no config, the superclass
        // boolean is returned as is.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getDisconnectFlowConfig().playOnPhone().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> MiniCastControllerFlowConfig
    //
    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {
        boolean defaultValue = super.getFlowMiniCastControllerEnableMiniPlayer();
        UIConfig uiConfig = getUiConfig();
        // enableMiniPlayer and enableMiniDeviceSelection are independent leaves. Turning the mini
        // player off in the cloud does not force the device-selection flag off, because no getter
        // here links them.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniPlayer().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
        boolean defaultValue = super.getFlowMiniCastControllerEnableMiniDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of true and a config entry yielding false give false. The
        // mini-player flag is not read to reach this result.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getMiniCastControllerFlowConfig().enableMiniDeviceSelection().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> SwitchVideoFlowConfig
    //
    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        boolean defaultValue = super.getFlowSwitchVideoShowOnSmartPlay();
        UIConfig uiConfig = getUiConfig();
        // showOnSmartPlay belongs to the switch-video group, not the smart-play group. Whatever
        // getFlowSmartPlayEnable returns has no effect on this value.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSwitchVideoFlowConfig().showOnSmartPlay().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> SmartNotificationFlowConfig
    //
    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        boolean defaultValue = super.getFlowSmartNotificationShowDeviceSelection();
        UIConfig uiConfig = getUiConfig();
        // The leaf name showDeviceSelection also appears in the deep-link group, but this getter
        // reads the smart-notification group, so the two settings can differ.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getSmartNotificationFlowConfig().showDeviceSelection().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    /**
     * Help Flow Config
     */
    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        boolean defaultValue = super.getFlowHelpShowFirstTimeOnCastIcon();
        UIConfig uiConfig = getUiConfig();
        // getHelpFlowConfig is its own group, separate from the help flags of the cast-icon group.
        // Changing the cast-icon help entries in the cloud does not change this value.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getHelpFlowConfig().showFirstTimeOnCastIcon().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> AutomaticDeviceSelectionFlowConfig
    //
    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
        // Passed through in whatever unit the cloud config holds; this method does no conversion
        // or bounds check.
        int defaultValue = super.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();
        UIConfig uiConfig = getUiConfig();
        // The method name says MinimumWait while the leaf is
        // getMinimumWaitTimeInSecondsSinceDiscoveryStarted. Example: a superclass value of 5 with
        // no config returns 5.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getAutomaticDeviceSelectionFlowConfig().getMinimumWaitTimeInSecondsSinceDiscoveryStarted().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UIFlowConfig -> CastBarFlowConfig
    //
    @Override
    public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
        boolean defaultValue = super.getFlowCastBarShowOnlyNonChromeCastDevices();
        UIConfig uiConfig = getUiConfig();
        // First of the cast-bar flow getters. Each visibility state below is a separate leaf, so
        // the cloud can change one state's visibility without touching the others.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getShowOnlyNonChromeCastDevices().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowCastBarNoDeviceAvailableVisibility() {
        boolean defaultValue = super.getFlowCastBarNoDeviceAvailableVisibility();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of true and a cloud entry yielding false give false for the
        // no-device state only. The other cast-bar states keep their own values.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getNoDeviceAvailableStateVisibility().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowCastBarNotConnectedVisibility() {
        boolean defaultValue = super.getFlowCastBarNotConnectedVisibility();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getNotConnectedStateVisibility().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowCastBarConnectedVisibility() {
        boolean defaultValue = super.getFlowCastBarConnectedVisibility();
        UIConfig uiConfig = getUiConfig();
        // The connected, connecting and playing visibilities are separate leaves. This class
        // enforces no relation between them, so any combination can be returned.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getConnectedStateVisibility().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowCastBarConnectingVisibility() {
        boolean defaultValue = super.getFlowCastBarConnectingVisibility();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getConnectingStateVisibility().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean getFlowCastBarPlayingVisibility() {
        boolean defaultValue = super.getFlowCastBarPlayingVisibility();
        UIConfig uiConfig = getUiConfig();
        // This is the last flow-branch getter. The card getters that follow read getUICardConfig,
        // a separate branch of the same UIConfig.
        return uiConfig != null
                ? uiConfig.getUIFlowConfig().getCastBarFlowConfig().getPlayingStateVisibility().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> CastIntroductionCardConfig
    //
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        // Layout getters differ from the plain getters because the cloud value is a string that
        // must map to a CardLayout. There are three outcomes. With no config or no value, the
        // default is kept. A string that ofType accepts replaces the default. A string that ofType
        // rejects with IllegalArgumentException is logged and the default is kept. Bad cloud data
        // therefore never makes this method throw.
        LayoutsConfig.CardLayout defaultValue = super.getCardCastIntroductionLayout();
        // getUiConfig is called once and its result kept, so the null check and the lookup below
        // both use the same config object.
        UIConfig uiConfig = getUiConfig();
        if (uiConfig != null) {
            // getValue is used instead of getValueOrDefault because the fallback is an enum, not a
            // string; null here means the setting is absent.
            String val = uiConfig.getUICardConfig().getCastIntroductionCardConfig().getLayoutType().getValue();
            if (val != null) {
                // Only IllegalArgumentException is caught. Any other exception thrown by ofType
                // passes out of this getter.
                try {
                    // defaultValue is reassigned only after ofType returns, so a failed parse
                    // leaves the superclass default intact.
                    defaultValue = LayoutsConfig.CardLayout.ofType(val);
                } catch (IllegalArgumentException e) {
                    // Warning, not error: an unknown layout name from the cloud is tolerated and
                    // falls back.
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        // This holds the superclass layout unless ofType returned normally, in which case it holds
        // ofType's result.
        return defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIntroductionTitle() {
        String defaultValue = super.getCardCastIntroductionTitle();
        UIConfig uiConfig = getUiConfig();
        // Example: with a superclass title of "Welcome" and no config, "Welcome" is returned. With
        // a config, getValueOrDefault on the title entry decides, and "Welcome" is passed as its
        // fallback.
        return uiConfig != null ? uiConfig.getUICardConfig().getCastIntroductionCardConfig().getTitle().getValueOrDefault(defaultValue) : defaultValue;
    }

    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {
        // The subtitle is a CharSequence but the cloud lookup takes a String, so the default is
        // flattened with toString() before being passed as the fallback. With a config present,
        // any styling spans carried by the superclass CharSequence are lost even if the cloud has
        // no subtitle. Without a config, the original CharSequence is returned untouched.
        // defaultValue must not be null when a config exists, or toString() throws.
        CharSequence defaultValue = super.getCardCastIntroductionSubtitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null
                ? uiConfig.getUICardConfig().getCastIntroductionCardConfig().getSubtitle().getValueOrDefault(defaultValue.toString())
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIntroductionConfirmActionLabel() {
        String defaultValue = super.getCardCastIntroductionConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        // The confirm label is a String on both sides, so unlike the subtitle above it goes
        // through without toString flattening.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIntroductionCardConfig().getConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> SmartInstallCardConfig
    //
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        // Same parse-or-keep-default handling as getCardCastIntroductionLayout: unknown names are
        // logged and the superclass layout is returned.
        LayoutsConfig.CardLayout defaultValue = super.getCardSmartInstallLayout();
        UIConfig uiConfig = getUiConfig();
        if (uiConfig != null) {
            // This reads the smart-install card's layout entry. The CardLayout getters share their
            // code shape, but each reads its own card's layoutType leaf.
            String val = uiConfig.getUICardConfig().getSmartInstallCardConfig().getLayoutType().getValue();
            if (val != null) {
                try {
                    defaultValue = LayoutsConfig.CardLayout.ofType(val);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        return defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartInstallTitle() {
        String defaultValue = super.getCardSmartInstallTitle();
        UIConfig uiConfig = getUiConfig();
        // The smart-install title is a String, so, unlike the CharSequence subtitle just below,
        // the superclass value is passed on without conversion.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        // Same flattening as the cast-introduction subtitle: with a config present the default's
        // spans are dropped, and a null default would throw.
        CharSequence defaultValue = super.getCardSmartInstallSubtitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getSubtitle().getValueOrDefault(defaultValue.toString())
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartInstallConfirmActionLabel() {
        String defaultValue = super.getCardSmartInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedTitle() {
        String defaultValue = super.getCardSmartInstallGuidedTitle();
        UIConfig uiConfig = getUiConfig();
        // The guided title, guided subtitle and guided confirm label are plain Strings. Unlike
        // this card's CharSequence subtitle and multi-device texts, nothing is converted for them
        // here.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedSubtitle() {
        String defaultValue = super.getCardSmartInstallGuidedSubtitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedSubtitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedConfirmActionLabel() {
        String defaultValue = super.getCardSmartInstallGuidedConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        // Example: with a superclass label of "Next" and no config, "Next" is returned. With a
        // config, getValueOrDefault on the guided confirm entry decides, with "Next" as its
        // fallback.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getGuidedConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }


    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        // The default is flattened to a String whenever a config exists, so spans in the
        // superclass title only survive when there is no config.
        CharSequence defaultValue = super.getCardSmartInstallMultiDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getMultiDeviceTitle().getValueOrDefault(defaultValue.toString())
                : defaultValue;
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        // As with the multi-device title, a config being present turns the default into a plain
        // String.
        CharSequence defaultValue = super.getCardSmartInstallMultiDeviceSubtitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartInstallCardConfig().getMultiDeviceSubtitle().getValueOrDefault(defaultValue.toString())
                : defaultValue;
    }

    //
    // UICardConfig -> CastIconCardConfig
    //
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        // Same parse-or-keep-default handling as the other CardLayout getters.
        LayoutsConfig.CardLayout defaultValue = super.getCardCastIconLayout();
        UIConfig uiConfig = getUiConfig();
        if (uiConfig != null) {
            // This reads the cast-icon card's layout. A valid layout name here does not change the
            // cast-icon flow flags, which come from the flow branch.
            String val = uiConfig.getUICardConfig().getCastIconCardConfig().getLayoutType().getValue();
            if (val != null) {
                try {
                    defaultValue = LayoutsConfig.CardLayout.ofType(val);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        return defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconTextLine() {
        String defaultValue = super.getCardCastIconTextLine();
        UIConfig uiConfig = getUiConfig();
        // First of the cast-icon card's String texts. Each calls getCastIconCardConfig for itself,
        // so a cloud entry for one text leaves the others on their own fallbacks.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getTextLine().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconTitle() {
        String defaultValue = super.getCardCastIconTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesTitle() {
        String defaultValue = super.getCardCastIconNoDevicesTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesSubTitle() {
        String defaultValue = super.getCardCastIconNoDevicesSubTitle();
        UIConfig uiConfig = getUiConfig();
        // NoDevicesTitle and NoDevicesSubTitle are separate leaves. One can come from the cloud
        // while the other still comes from the superclass.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getNoDevicesSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconHelpTitle() {
        String defaultValue = super.getCardCastIconHelpTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getHelpTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastIconHelpURL() {
        String defaultValue = super.getCardCastIconHelpURL();
        UIConfig uiConfig = getUiConfig();
        // The help URL is returned exactly as stored, with no format check in this method, so any
        // string in the cloud entry reaches the caller.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastIconCardConfig().getHelpURL().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> FindingCardConfig
    //
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        // Same parse-or-keep-default handling as the other CardLayout getters.
        LayoutsConfig.CardLayout defaultValue = super.getFindingDeviceLayout();
        UIConfig uiConfig = getUiConfig();
        if (uiConfig != null) {
            // This method drops the Card prefix that the other layout getters use, but it follows
            // the same parse-or-keep-default steps, reading the finding card's layoutType.
            String val = uiConfig.getUICardConfig().getFindingCardConfig().getLayoutType().getValue();
            if (val != null) {
                try {
                    defaultValue = LayoutsConfig.CardLayout.ofType(val);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        return defaultValue;
    }

    @NonNull
    @Override
    public String getCardFindingDeviceTitle() {
        String defaultValue = super.getCardFindingDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        // The finding card's leaves repeat the CardFindingDevice prefix instead of using a plain
        // getTitle as other cards do. Each leaf name is tied to its getter on that getter's line
        // alone.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardFindingDeviceSubtitle() {
        String defaultValue = super.getCardFindingDeviceSubtitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceSubtitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardFindingDeviceConfirmActionLabel() {
        String defaultValue = super.getCardFindingDeviceConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getFindingCardConfig().getCardFindingDeviceConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardFindingTextSingleDevice() {
        String defaultValue = super.getCardFindingTextSingleDevice();
        UIConfig uiConfig = getUiConfig();
        // The single-device and multiple-device texts are separate leaves. This class does not
        // choose between them by device count; callers pick the getter.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getFindingCardConfig().getSingleDevice().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardFindingTextMultipleDevice() {
        String defaultValue = super.getCardFindingTextMultipleDevice();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getFindingCardConfig().getMultipleDevice().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> SmartPlayCardConfig
    //
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        // Same parse-or-keep-default handling as the other CardLayout getters.
        LayoutsConfig.CardLayout defaultValue = super.getCardSmartPlayLayout();
        UIConfig uiConfig = getUiConfig();
        if (uiConfig != null) {
            // This reads the smart-play card's layout. The smart-play flow flags come from the
            // flow branch and are not affected by it.
            String val = uiConfig.getUICardConfig().getSmartPlayCardConfig().getLayoutType().getValue();
            if (val != null) {
                try {
                    defaultValue = LayoutsConfig.CardLayout.ofType(val);
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getLocalizedMessage());
                }
            }
        }
        return defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartPlayTitle() {
        String defaultValue = super.getCardSmartPlayTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartPlayCardConfig().getTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartPlaySubTitle() {
        String defaultValue = super.getCardSmartPlaySubTitle();
        UIConfig uiConfig = getUiConfig();
        // This card's accessor is getSubTitle, while the cast-introduction card uses getSubtitle.
        // Copying a line between cards therefore needs the leaf name adjusted.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartPlayCardConfig().getSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationTitle() {
        String defaultValue = super.getCardSmartPlayNotificationTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationSubtitle() {
        String defaultValue = super.getCardSmartPlayNotificationSubtitle();
        UIConfig uiConfig = getUiConfig();
        // The leaf is getNotificationSubTitle while the method ends in Subtitle. The two names
        // differ only in letter case and are joined on this line.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getSmartPlayCardConfig().getNotificationSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> DeviceStatusCardConfig
    //
    @NonNull
    @Override
    public String getCardDeviceStatusSelectedText() {
        String defaultValue = super.getCardDeviceStatusSelectedText();
        UIConfig uiConfig = getUiConfig();
        // First of the device-status texts. Each status is a separate leaf, so a missing cloud
        // entry for one status falls back only for that status.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getSelectedText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPoweringOnText() {
        String defaultValue = super.getCardDeviceStatusPoweringOnText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPoweringOnText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPairingText() {
        String defaultValue = super.getCardDeviceStatusPairingText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getPairingText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusInstallingText() {
        String defaultValue = super.getCardDeviceStatusInstallingText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getInstallingText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardLDeviceStatusLaunchingText() {
        String defaultValue = super.getCardLDeviceStatusLaunchingText();
        UIConfig uiConfig = getUiConfig();
        // The method name getCardLDeviceStatusLaunchingText maps to the getLaunchingText leaf.
        // Callers have to use the method name as it stands.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getLaunchingText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectingText() {
        String defaultValue = super.getCardDeviceStatusConnectingText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectingText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectedText() {
        String defaultValue = super.getCardDeviceStatusConnectedText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getConnectedText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusNotConnectedText() {
        String defaultValue = super.getCardDeviceStatusNotConnectedText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getNotConnectedText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusCancelButtonText() {
        String defaultValue = super.getCardDeviceStatusCancelButtonText();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getCancelButtonText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardDeviceStatusDisconnectButtonText() {
        String defaultValue = super.getCardDeviceStatusDisconnectButtonText();
        UIConfig uiConfig = getUiConfig();
        // The leaf accessor is getnDisconnectButtonText as it stands. Renaming it on the config
        // side means changing this line.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getDeviceStatusCardConfig().getnDisconnectButtonText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> PairingCardConfig
    //
    @NonNull
    @Override
    public String getPairingCardLayout() {
        // Unlike the CardLayout getters, this layout stays a plain string. The cloud value is
        // returned without being checked against any known set, so an unrecognised name reaches
        // the caller.
        String defaultValue = super.getPairingCardLayout();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getPairingCardConfig().getLayoutType().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> AppInstallCardConfig
    //
    @NonNull
    @Override
    public String getCardAppInstallLayout() {
        // Plain-string layout: no ofType parse, so the cloud value is returned unchecked.
        String defaultValue = super.getCardAppInstallLayout();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getCardAppInstallLayout().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptTitle() {
        String defaultValue = super.getCardAppInstallPromptTitle();
        UIConfig uiConfig = getUiConfig();
        // The prompt texts come first in the app-install card's group of leaves. Every stage's
        // text is a separate leaf, so the cloud can override any subset of them.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptSubTitle() {
        String defaultValue = super.getCardAppInstallPromptSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptSubtitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptConfirmActionLabel() {
        String defaultValue = super.getCardAppInstallPromptConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getPromptConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallLaunchAppStoreTitle() {
        String defaultValue = super.getCardAppInstallLaunchAppStoreTitle();
        UIConfig uiConfig = getUiConfig();
        // The launch-app-store title is a single String leaf. With no config, the superclass title
        // is returned unchanged.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getLaunchAppStoreTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationTitle() {
        String defaultValue = super.getCardAppInstallConfirmationTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationKeypadTitle() {
        String defaultValue = super.getCardAppInstallConfirmationKeypadTitle();
        UIConfig uiConfig = getUiConfig();
        // The keypad title is separate from the confirmation title above, so the two can come from
        // different sources in the same session.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getConfirmationKeypadTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        String defaultValue = super.getCardAppInstallWaitingTitle();
        UIConfig uiConfig = getUiConfig();
        // This getter and the three that follow carry no @NonNull, unlike the String getters
        // around them, so the annotation makes no non-null promise to callers for them.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getWaitingTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        String defaultValue = super.getCardAppInstallWaitingInstallNotStartedText();
        UIConfig uiConfig = getUiConfig();
        // The method name says WaitingInstallNotStarted while the leaf is
        // getInstallNotStartedText. The Waiting prefix exists only in the method name.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getInstallNotStartedText().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        String defaultValue = super.getCardAppInstallWaitingRetryActionLabel();
        UIConfig uiConfig = getUiConfig();
        // The leaf is getRetryActionLabel, and the method name adds the Waiting prefix. This line
        // alone joins the two.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getRetryActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        String defaultValue = super.getCardAppInstallSuccessTitle();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of "Installed" with no config returns "Installed". With a
        // config, the successTitle entry decides, with that fallback.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getSuccessTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureTitle() {
        String defaultValue = super.getCardAppInstallFailureTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureSubTitle() {
        String defaultValue = super.getCardAppInstallFailureSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureConfirmationActionLabel() {
        String defaultValue = super.getCardAppInstallFailureConfirmationActionLabel();
        UIConfig uiConfig = getUiConfig();
        // The leaf is getFailureConfirmActionLabel while the method says ConfirmationActionLabel.
        // Only this line ties the two names together.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getAppInstallCardConfig().getFailureConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> ManualAppInstallCardConfig
    //
    @NonNull
    @Override
    public String getCardManualAppInstallTitle() {
        String defaultValue = super.getCardManualAppInstallTitle();
        UIConfig uiConfig = getUiConfig();
        // The manual app-install card is its own group, separate from the app-install card above,
        // so its title does not follow the app-install prompt title.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getManualAppInstallCardConfig().getTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardManualAppInstallConfirmActionLabel() {
        String defaultValue = super.getCardManualAppInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        // Example: with no config, the superclass confirm label is returned. With a config, the
        // manual card's confirm entry decides.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getManualAppInstallCardConfig().getConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> GuidedAppInstallCardConfig
    //
    @Override
    public String getCardGuidedAppInstallTitle() {
        String defaultValue = super.getCardGuidedAppInstallTitle();
        UIConfig uiConfig = getUiConfig();
        // This title has no @NonNull, while the guided confirm label below it does. The annotation
        // gives callers no non-null promise for the title.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallConfirmActionLabel() {
        String defaultValue = super.getCardGuidedAppInstallConfirmActionLabel();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getConfirmActionLabel().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallRemoteConfigUrl(String deviceName) {
        // deviceName goes to both the superclass and the cloud lookup, so the default and the
        // cloud value are chosen for the same device.
        String defaultValue = super.getCardGuidedAppInstallRemoteConfigUrl(deviceName);
        UIConfig uiConfig = getUiConfig();
        // The leaf accessor is getRemoteImageUrl while the method says RemoteConfigUrl. deviceName
        // is passed to that accessor to select the per-device entry.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getRemoteImageUrl(deviceName).getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public JSONObject getCardGuidedAppInstallInstructions(String deviceName) {
        // Same per-device lookup as the remote image URL; the JSONObject returned comes from
        // whichever source answered.
        JSONObject defaultValue = super.getCardGuidedAppInstallInstructions(deviceName);
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getGuidedAppInstallCardConfig().getInstructions(deviceName).getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> PlayerCardConfig
    //
    @NonNull
    @Override
    public String getCardPlayerLayout() {
        // Plain-string layout, returned unchecked like the pairing and app-install layouts.
        String defaultValue = super.getCardPlayerLayout();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getPlayerCardConfig().getCardPlayerLayout().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> MiniCastControllerCardConfig
    //
    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        boolean defaultValue = super.getCardMiniPlayerShowProgressBarAtTop();
        UIConfig uiConfig = getUiConfig();
        // This is read from the mini cast controller card. The flow-branch flags enableMiniPlayer
        // and enableMiniDeviceSelection are separate and are not read here.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getMiniCastControllerCardConfig().showProgressBarAtTop().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // UICardConfig -> CastBarCardConfig
    //
    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableTitle() {
        String defaultValue = super.getCardCastBarNoDevicesAvailableTitle();
        UIConfig uiConfig = getUiConfig();
        // The leaf says NoDeviceAvailable, singular, while the method says NoDevicesAvailable. The
        // mapping exists only on this line.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNoDeviceAvailableTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableSubTitle() {
        String defaultValue = super.getCardCastBarNoDevicesAvailableSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNoDeviceAvailableSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceTitle() {
        String defaultValue = super.getCardCastBarNotConnectedSingleDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        // Single-device and multiple-device not-connected texts are separate leaves. Choosing
        // between them by device count is left to callers.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedSingleDeviceTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
        String defaultValue = super.getCardCastBarNotConnectedSingleDeviceSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedSingleDeviceSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceTitle() {
        String defaultValue = super.getCardCastBarNotConnectedMultipleDeviceTitle();
        UIConfig uiConfig = getUiConfig();
        // Example: with a config whose multiple-device title entry is absent, getValueOrDefault
        // receives the superclass title as its fallback. With no config, that title is returned
        // directly.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedMultipleDeviceTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
        String defaultValue = super.getCardCastBarNotConnectedMultipleDeviceSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getNotConnectedMultipleDeviceSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedTitle() {
        String defaultValue = super.getCardCastBarConnectedTitle();
        UIConfig uiConfig = getUiConfig();
        // Each cast-bar state has its own title and subtitle leaves, like the visibility flags in
        // the flow branch. Texts and flags are still resolved independently of each other.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getConnectedTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedSubTitle() {
        String defaultValue = super.getCardCastBarConnectedSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getConnectedSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingTitle() {
        String defaultValue = super.getCardCastBarConnectingTitle();
        UIConfig uiConfig = getUiConfig();
        // The connecting title and subtitle are separate leaves, so the cloud may override one and
        // leave the other at its superclass value.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getConnectingTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingSubTitle() {
        String defaultValue = super.getCardCastBarConnectingSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getConnectingSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingTitle() {
        String defaultValue = super.getCardCastBarPlayingTitle();
        UIConfig uiConfig = getUiConfig();
        // The playing title is read from the cast-bar card group. Its visibility counterpart,
        // getFlowCastBarPlayingVisibility, is read from the flow branch.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getPlayingTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingSubTitle() {
        String defaultValue = super.getCardCastBarPlayingSubTitle();
        UIConfig uiConfig = getUiConfig();
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getPlayingSubTitle().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean disablePlayPauseButtonForLiveContentCastBar() {
        boolean defaultValue = super.disablePlayPauseButtonForLiveContentCastBar();
        UIConfig uiConfig = getUiConfig();
        // This reads disablePlayPauseButtonForLiveContent from the cast-bar card group. No other
        // card group is read for this flag in this class.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().disablePlayPauseButtonForLiveContent().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    @Override
    public boolean showProgressBarAtTopCastBar() {
        boolean defaultValue = super.showProgressBarAtTopCastBar();
        UIConfig uiConfig = getUiConfig();
        // showProgressBarAtTop is read from the cast-bar card here, and from the mini cast
        // controller card in getCardMiniPlayerShowProgressBarAtTop, so the two results can differ.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().showProgressBarAtTop().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    /**
     * The button type is a plain string passed through without validation, unlike the enum-backed
     * layouts.
     */
    @NonNull
    @Override
    public String getPlayActionButtonTypeForLiveContent() {
        String defaultValue = super.getPlayActionButtonTypeForLiveContent();
        UIConfig uiConfig = getUiConfig();
        // Example: a superclass value of "play" with a config entry yielding "pause" returns
        // "pause" unchanged, without any check against allowed names.
        return uiConfig != null ?
                uiConfig.getUICardConfig().getCastBarCardConfig().getPlayActionButtonTypeForLiveContent().getValueOrDefault(defaultValue)
                : defaultValue;
    }

    //
    // Other UI Configs
    //
    @NonNull
    @Override
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // Reads the Chromecast screen device config rather than the UI config, so the result does
        // not depend on getUiConfig being ready.
        LayoutsConfig.ChromecastSyncType defaultValue = super.getChromecastSyncType();
        // Starts as null so that a failed lookup leaves it null and the check below falls back to
        // the default.
        ScreenDeviceConfig screenDeviceConfig = null;
        try {
            // Catches any Exception, broader than the ConfigDBException caught in getUiConfig, so
            // any failure in this lookup falls back to the default instead of propagating.
            screenDeviceConfig = this.configManager.getScreenDeviceConfig(DeviceType.CHROMECAST.mConfigName);
        }
        catch (Exception ex1) {
            // Logged at error level, unlike the warning used when the UI config is not ready.
            Logger.e(LOG_TAG, "Screen Device Config unavailable");
        }
        // hasSyncMethod is checked first so that a device config without a sync method keeps the
        // default rather than passing an absent value to ofType.
        if (screenDeviceConfig != null && screenDeviceConfig.hasSyncMethod()) {
            // Only IllegalArgumentException is caught here. Other exceptions from getSyncMethod or
            // ofType leave the method, unlike the broad catch around the lookup above.
            try {
                // A sync method string that ofType rejects is logged and the default kept, the
                // same as with the card layouts.
                defaultValue = LayoutsConfig.ChromecastSyncType.ofType(screenDeviceConfig.getSyncMethod());
            } catch (IllegalArgumentException ex) {
                // Unlike the layout getters, this logs the exception's string form prefixed with
                // the method name, rather than its localized message.
                Logger.e(LOG_TAG, "getChromecastSyncType(): " + ex);
            }
        }
        // This holds the superclass sync type unless three things happened: the lookup succeeded,
        // a sync method was present and ofType returned normally. Example: if the lookup throws,
        // an error is logged and the superclass value is returned.
        return defaultValue;
    }
}
