/*
 * UiConfigManager answers every UI flow and card setting query through one lazily created instance
 * that implements UiConfigSource itself. Its constructor runs a field initializer that builds a
 * chain of seven config sources. The default source is innermost and the text-enriching source is
 * outermost, and only that outer object is kept in delegate. Most getters hand the call straight
 * to delegate and return its answer unchanged. The two guided-install JSON getters also pass the
 * delegate's object through JSONReadHelper, and inject rebuilds the chain from caller-supplied
 * inputs.
 */
package tv.belsario.ui.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.JSONReadHelper;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.source.AndroidOreoConfigSource;
import tv.belsario.ui.config.source.CloudUiConfigSource;
import tv.belsario.ui.config.source.DefaultUiConfigSource;
import tv.belsario.ui.config.source.EnrichedTextUiConfigSource;
import tv.belsario.ui.config.source.LegacyCloudUiConfigSource;
import tv.belsario.ui.config.source.LocalApiUiConfigSource;
import tv.belsario.ui.config.source.NewApiUiConfigSource;
import tv.belsario.ui.config.source.UiConfigSource;

/**
 * Top level configuration manager for UI parameters and flows / cards.
 */
public final class UiConfigManager implements UiConfigSource {

    /**
     * Holds the one instance. It is null until the first getInstance call, set there once, and not
     * cleared anywhere in this class, so inject changes the chain inside it but never the instance
     * itself.
     */
    @Nullable
    private static UiConfigManager instance;

    /**
     * Lazily creates the instance on the first call. Building it runs the delegate field
     * initializer, so this first call is also the moment the global config, layouts and
     * application context are read.
     */
    public static UiConfigManager getInstance() {
        if (instance == null) {
            // The private constructor is only reached here. Field initializers run as part of it,
            // so the source chain exists before the reference is stored and returned.
            instance = new UiConfigManager();
        }
        // Every later call returns the same object, because instance is never set back to null.
        return instance;
    }

    /**
     * Built when the single instance is first created, from ConfigManager.getInstance(),
     * BelsarioUi.getLayoutsConfig() and the application context. Those three must already be
     * usable by the first getInstance call, because their values are fixed into the chain here.
     * Only inject replaces it afterwards.
     */
    @NonNull
    private UiConfigSource delegate = createDelegate(ConfigManager.getInstance(), BelsarioUi.getLayoutsConfig(), BelsarioContext.getInstance().getApplicationContext());

    /**
     * The body is empty, but Java runs the delegate initializer before this body. Constructing the
     * manager is therefore enough to build the full source chain.
     */
    private UiConfigManager() {
        // Use getInstance instead of constructor.
    }

    // Builds the chain of config sources; each source wraps the one created before it.
    @NonNull
    private UiConfigSource createDelegate(@NonNull ConfigManager manager, @NonNull LayoutsConfig layoutsConfig, @NonNull Context context) {
        // The default source is the innermost and the only one built without a source to wrap.
        // Everything else in the chain sits outside it.
        DefaultUiConfigSource baseSource = new DefaultUiConfigSource();
        // The local API source is the only one that receives layoutsConfig. Moving it changes how
        // far it sits from the outermost source.
        LocalApiUiConfigSource layoutsSource = new LocalApiUiConfigSource(baseSource, layoutsConfig);
        // The two cloud sources both receive the same ConfigManager. Passing different managers
        // would split them across two configurations.
        LegacyCloudUiConfigSource managerSource = new LegacyCloudUiConfigSource(layoutsSource, manager);
        CloudUiConfigSource cloudSource = new CloudUiConfigSource(managerSource, manager);
        // The new API and Oreo sources take nothing but the source they wrap.
        NewApiUiConfigSource wrappedCloudSource = new NewApiUiConfigSource(cloudSource);
        AndroidOreoConfigSource outerSource = new AndroidOreoConfigSource(wrappedCloudSource);
        // The text enriching source is the outermost and the only one given the Context. Only this
        // returned object is kept, so the inner sources are reachable only through it.
        return new EnrichedTextUiConfigSource(outerSource, context);
    }

    /**
     * Like the other plain getters, this reads delegate at call time and returns what the
     * outermost source answers, with no caching or default added here. A chain swapped in by
     * inject takes effect on the very next call.
     */
    @Override
    public boolean getFlowCastIconEnable() {
        return delegate.getFlowCastIconEnable();
    }

    @Override
    public boolean getFlowCastIconFastCast() {
        return delegate.getFlowCastIconFastCast();
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
        return delegate.getFlowCastIconShouldShowOnNoAvailableDevices();
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp() {
        return delegate.getFlowCastIconShouldShowHelp();
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
        return delegate.getFlowCastIconShouldShowHelpOnAvailableDevices();
    }

    /**
     * The hour count is returned as the delegate gives it. Nothing here clamps it or rejects
     * negative values, so any range rule has to come from the sources.
     */
    @Override
    public int getFlowSmartHelpMinimumGapInHours() {
        return delegate.getFlowSmartHelpMinimumGapInHours();
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {
        return delegate.getFlowSmartHelpResetSmartPlay();
    }

    @Override
    public boolean getFlowCastIntroductionEnable() {
        return delegate.getFlowCastIntroductionEnable();
    }

    /**
     * The day gap is also passed through unchanged. A zero or negative value would reach callers
     * as is.
     */
    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {
        return delegate.getFlowCastIntroductionMinimumGapInDays();
    }

    @Override
    public boolean getFlowSmartInstallEnable() {
        return delegate.getFlowSmartInstallEnable();
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays() {
        return delegate.getFlowSmartInstallMinimumGapInDays();
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {
        return delegate.getFlowSmartInstallIncludeUnpairedDevices();
    }

    /**
     * Unlike most getters, this one does not return the delegate's answer directly. It asks the
     * delegate for an object keyed by device name and then reads it through JSONReadHelper.
     */
    @Override
    public JSONObject getFlowSmartInstallGuided(String deviceName) {
        // The device name is used twice: once here to ask the delegate, and again below as the key
        // handed to JSONReadHelper.readJSONObject along with the object the delegate returned.
        JSONObject guidedInstallJson = delegate.getFlowSmartInstallGuided(deviceName);
        // When that read gives no value, a new empty JSONObject is returned. Each such call gets
        // its own instance, so changes to one do not show up in later calls.
        return JSONReadHelper.readJSONObject(guidedInstallJson, deviceName).getValueOrDefault(new JSONObject());
    }

    /**
     * This follows the same two-step path as getFlowSmartInstallGuided, but starts from the
     * delegate's guided app install object instead.
     */
    @Override
    public JSONObject getFlowGuidedAppInstall(String deviceName) {
        JSONObject guidedAppInstallJson = delegate.getFlowGuidedAppInstall(deviceName);
        // As in getFlowSmartInstallGuided, a read with no value falls back to a fresh empty
        // JSONObject built on each call, so callers never share that default.
        return JSONReadHelper.readJSONObject(guidedAppInstallJson, deviceName).getValueOrDefault(new JSONObject());
    }

    @Override
    public boolean getFlowSmartInstallShowAllUninstalled() {
        return delegate.getFlowSmartInstallShowAllUninstalled();
    }

    @Override
    public boolean getFlowSmartPlayEnable() {
        return delegate.getFlowSmartPlayEnable();
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // The frequency is an int that the manager forwards untouched. How the number is
        // interpreted is left to the sources and callers.
        return delegate.getFlowSmartPlayFrequency();
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        return delegate.getFlowSmartPlayPersistAcrossSessions();
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        return delegate.getFlowSmartPlayRepeatUntilUserSelectsDevice();
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        return delegate.getFlowSmartPlayInvokePlayOnLocalDevice();
    }

    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        return delegate.getFlowDeepLinkShowDeviceSelection();
    }

    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        return delegate.getFlowDisconnectPlayOnPhone();
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {
        return delegate.getFlowMiniCastControllerEnableMiniPlayer();
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
        return delegate.getFlowMiniCastControllerEnableMiniDeviceSelection();
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        return delegate.getFlowSwitchVideoShowOnSmartPlay();
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        return delegate.getFlowSmartNotificationShowDeviceSelection();
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        return delegate.getFlowHelpShowFirstTimeOnCastIcon();
    }

    /**
     * The wait is in seconds and is forwarded as is. No minimum is enforced at this level, so a
     * source returning zero means no wait as far as this class is concerned.
     */
    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
        return delegate.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();
    }

    @Override
    public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
        return delegate.getFlowCastBarShowOnlyNonChromeCastDevices();
    }

    @Override
    public boolean getFlowCastBarNoDeviceAvailableVisibility() {
        return delegate.getFlowCastBarNoDeviceAvailableVisibility();
    }

    @Override
    public boolean getFlowCastBarNotConnectedVisibility() {
        return delegate.getFlowCastBarNotConnectedVisibility();
    }

    @Override
    public boolean getFlowCastBarConnectedVisibility() {
        return delegate.getFlowCastBarConnectedVisibility();
    }

    @Override
    public boolean getFlowCastBarConnectingVisibility() {
        return delegate.getFlowCastBarConnectingVisibility();
    }

    @Override
    public boolean getFlowCastBarPlayingVisibility() {
        return delegate.getFlowCastBarPlayingVisibility();
    }

    /**
     * NonNull here only annotates the contract. The manager does not check the delegate's result,
     * so the guarantee rests on the sources in the chain.
     */
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        return delegate.getFindingDeviceLayout();
    }

    @NonNull
    @Override
    public String getCardFindingDeviceTitle() {
        return delegate.getCardFindingDeviceTitle();
    }

    @NonNull
    @Override
    public String getCardFindingDeviceSubtitle() {
        return delegate.getCardFindingDeviceSubtitle();
    }

    @NonNull
    @Override
    public String getCardFindingDeviceConfirmActionLabel() {
        return delegate.getCardFindingDeviceConfirmActionLabel();
    }

    @NonNull
    @Override
    public String getCardFindingTextSingleDevice() {
        return delegate.getCardFindingTextSingleDevice();
    }

    @NonNull
    @Override
    public String getCardFindingTextMultipleDevice() {
        return delegate.getCardFindingTextMultipleDevice();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        return delegate.getCardCastIntroductionLayout();
    }

    @NonNull
    @Override
    public String getCardCastIntroductionTitle() {
        return delegate.getCardCastIntroductionTitle();
    }

    /**
     * The subtitle is typed CharSequence rather than String, as are the smart install subtitle and
     * multi-device title. Callers must not assume a plain String, and the object is handed on
     * without conversion.
     */
    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {
        return delegate.getCardCastIntroductionSubtitle();
    }

    @NonNull
    @Override
    public String getCardCastIntroductionConfirmActionLabel() {
        return delegate.getCardCastIntroductionConfirmActionLabel();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        return delegate.getCardSmartInstallLayout();
    }

    @NonNull
    @Override
    public String getCardSmartInstallTitle() {
        return delegate.getCardSmartInstallTitle();
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        return delegate.getCardSmartInstallSubtitle();
    }

    @NonNull
    @Override
    public String getCardSmartInstallConfirmActionLabel() {
        return delegate.getCardSmartInstallConfirmActionLabel();
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedTitle() {
        return delegate.getCardSmartInstallGuidedTitle();
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedSubtitle() {
        return delegate.getCardSmartInstallGuidedSubtitle();
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedConfirmActionLabel() {
        return delegate.getCardSmartInstallGuidedConfirmActionLabel();
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        return delegate.getCardSmartInstallMultiDeviceTitle();
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        return delegate.getCardSmartInstallMultiDeviceSubtitle();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        return delegate.getCardCastIconLayout();
    }

    @NonNull
    @Override
    public String getCardCastIconTextLine() {
        return delegate.getCardCastIconTextLine();
    }

    @NonNull
    @Override
    public String getCardCastIconTitle() {
        return delegate.getCardCastIconTitle();
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesTitle() {
        return delegate.getCardCastIconNoDevicesTitle();
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesSubTitle() {
        return delegate.getCardCastIconNoDevicesSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastIconHelpTitle() {
        return delegate.getCardCastIconHelpTitle();
    }

    @NonNull
    @Override
    public String getCardCastIconHelpURL() {
        return delegate.getCardCastIconHelpURL();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        return delegate.getCardSmartPlayLayout();
    }

    @NonNull
    @Override
    public String getCardSmartPlayTitle() {
        return delegate.getCardSmartPlayTitle();
    }

    @NonNull
    @Override
    public String getCardSmartPlaySubTitle() {
        return delegate.getCardSmartPlaySubTitle();
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationTitle() {
        return delegate.getCardSmartPlayNotificationTitle();
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationSubtitle() {
        return delegate.getCardSmartPlayNotificationSubtitle();
    }


    /**
     * The device status texts below each map to one stage of a device card and are forwarded one
     * to one.
     */
    @NonNull
    @Override
    public String getCardDeviceStatusSelectedText() {
        return delegate.getCardDeviceStatusSelectedText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPoweringOnText() {
        return delegate.getCardDeviceStatusPoweringOnText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPairingText() {
        return delegate.getCardDeviceStatusPairingText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusInstallingText() {
        return delegate.getCardDeviceStatusInstallingText();
    }

    /**
     * The method name is kept as the interface declares it. Renaming it here alone would stop it
     * from overriding UiConfigSource.
     */
    @NonNull
    @Override
    public String getCardLDeviceStatusLaunchingText() {
        return delegate.getCardLDeviceStatusLaunchingText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectingText() {
        return delegate.getCardDeviceStatusConnectingText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectedText() {
        return delegate.getCardDeviceStatusConnectedText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusNotConnectedText() {
        return delegate.getCardDeviceStatusNotConnectedText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusCancelButtonText() {
        return delegate.getCardDeviceStatusCancelButtonText();
    }

    @NonNull
    @Override
    public String getCardDeviceStatusDisconnectButtonText() {
        return delegate.getCardDeviceStatusDisconnectButtonText();
    }

    /**
     * This layout comes back as a String, while the finding device, cast introduction, smart
     * install, cast icon and smart play layouts use LayoutsConfig.CardLayout. The two kinds are
     * not interchangeable.
     */
    @NonNull
    @Override
    public String getPairingCardLayout() {
        return delegate.getPairingCardLayout();
    }

    @NonNull
    @Override
    public String getCardAppInstallLayout() {
        return delegate.getCardAppInstallLayout();
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptTitle() {
        return delegate.getCardAppInstallPromptTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptSubTitle() {
        return delegate.getCardAppInstallPromptSubTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptConfirmActionLabel() {
        return delegate.getCardAppInstallPromptConfirmActionLabel();
    }

    @NonNull
    @Override
    public String getCardAppInstallLaunchAppStoreTitle() {
        return delegate.getCardAppInstallLaunchAppStoreTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationTitle() {
        return delegate.getCardAppInstallConfirmationTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationKeypadTitle() {
        return delegate.getCardAppInstallConfirmationKeypadTitle();
    }

    /**
     * This getter and the next three carry no NonNull annotation, unlike their neighbours. Callers
     * get no nullness promise from this class for these values.
     */
    @Override
    public String getCardAppInstallWaitingTitle() {
        return delegate.getCardAppInstallWaitingTitle();
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        return delegate.getCardAppInstallWaitingInstallNotStartedText();
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        return delegate.getCardAppInstallWaitingRetryActionLabel();
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        return delegate.getCardAppInstallSuccessTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureTitle() {
        return delegate.getCardAppInstallFailureTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureSubTitle() {
        return delegate.getCardAppInstallFailureSubTitle();
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureConfirmationActionLabel() {
        return delegate.getCardAppInstallFailureConfirmationActionLabel();
    }

    @NonNull
    @Override
    public String getCardManualAppInstallTitle() {
        return delegate.getCardManualAppInstallTitle();
    }

    @NonNull
    @Override
    public String getCardManualAppInstallConfirmActionLabel() {
        return delegate.getCardManualAppInstallConfirmActionLabel();
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallTitle() {
        return delegate.getCardGuidedAppInstallTitle();
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallConfirmActionLabel() {
        return delegate.getCardGuidedAppInstallConfirmActionLabel();
    }

    /**
     * The device name goes straight to the delegate. Unlike the guided install JSON getters, no
     * JSONReadHelper step or default is applied to the URL.
     */
    @NonNull
    @Override
    public String getCardGuidedAppInstallRemoteConfigUrl(String deviceName) {
        return delegate.getCardGuidedAppInstallRemoteConfigUrl(deviceName);
    }

    /**
     * The instructions object is the delegate's own result. No empty-object fallback is added
     * here, unlike getFlowGuidedAppInstall.
     */
    @NonNull
    @Override
    public JSONObject getCardGuidedAppInstallInstructions(String deviceName) {
        return delegate.getCardGuidedAppInstallInstructions(deviceName);
    }

    @NonNull
    @Override
    public String getCardPlayerLayout() {
        return delegate.getCardPlayerLayout();
    }

    /**
     * This mini player flag is separate from showProgressBarAtTopCastBar further down. Each reads
     * its own value from the delegate.
     */
    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        return delegate.getCardMiniPlayerShowProgressBarAtTop();
    }

    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableTitle() {
        return delegate.getCardCastBarNoDevicesAvailableTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableSubTitle() {
        return delegate.getCardCastBarNoDevicesAvailableSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceTitle() {
        return delegate.getCardCastBarNotConnectedSingleDeviceTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
        return delegate.getCardCastBarNotConnectedSingleDeviceSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceTitle() {
        return delegate.getCardCastBarNotConnectedMultipleDeviceTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
        return delegate.getCardCastBarNotConnectedMultipleDeviceSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedTitle() {
        return delegate.getCardCastBarConnectedTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedSubTitle() {
        return delegate.getCardCastBarConnectedSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingTitle() {
        return delegate.getCardCastBarConnectingTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingSubTitle() {
        return delegate.getCardCastBarConnectingSubTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingTitle() {
        return delegate.getCardCastBarPlayingTitle();
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingSubTitle() {
        return delegate.getCardCastBarPlayingSubTitle();
    }

    /**
     * This is a single-line forwarder; it behaves like the multi-line ones and reads delegate on
     * each call.
     */
    @Override
    public boolean disablePlayPauseButtonForLiveContentCastBar() { return delegate.disablePlayPauseButtonForLiveContentCastBar(); }

    @Override
    public boolean showProgressBarAtTopCastBar() {
        return delegate.showProgressBarAtTopCastBar();
    }

    /**
     * The live-content button type is returned as a String, not an enum. Any matching against
     * known values happens in the callers.
     */
    @NonNull
    @Override
    public String getPlayActionButtonTypeForLiveContent() { return delegate.getPlayActionButtonTypeForLiveContent(); }

    @Override
    public boolean shouldSyncReconnect() {
        return delegate.shouldSyncReconnect();
    }

    /**
     * Unlike the other settings, the sync type is an enum from LayoutsConfig, so callers can
     * switch on it directly.
     */
    @NonNull
    @Override
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        return delegate.getChromecastSyncType();
    }

    /**
     * This replaces the chain built at construction with one made from the given manager, layouts
     * and context. The same createDelegate wiring is used, so the order of sources is identical.
     */
    @VisibleForTesting
    public void inject(@NonNull ConfigManager configManager, @NonNull LayoutsConfig layoutsConfig, @NonNull Context context) {
        // The previous chain is dropped here, and every getter sees the new one from its next call
        // because each reads delegate afresh. The constructor has already built one chain from the
        // global objects, so those must be available before inject can be called.
        delegate = createDelegate(configManager, layoutsConfig, context);
    }
}
