/*
 * Supplies every UiConfigSource value by asking an optional fallback source first and, only when
 * there is none, returning a literal default built into this class. Subclasses override the
 * getters they can answer themselves and inherit the rest. That lets sources be chained: a getter
 * that is not overridden passes down the chain until some source answers or the last link is
 * reached. At the last link the defaults apply: false for most flags, true for two, fixed numbers,
 * empty strings or an empty JSONObject, and set layout values. The only state is the final
 * fallback reference, so no call order is needed and every getter can be called at any time.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;

/**
 * Ui Config source abstraction with common functionality for providing defaults
 */
public abstract class AbstractUiConfigSource implements UiConfigSource {

    /**
     * Set once in the constructor and never reassigned, so the chain is fixed for this object's
     * life; null marks this source as the end of the chain.
     */
    @Nullable
    public final UiConfigSource fallbackSource;

    /**
     * Passing null makes every getter inherited from this class return its built-in default;
     * passing another source makes each such getter return exactly what that source returns.
     */
    public AbstractUiConfigSource(@Nullable UiConfigSource fallback) {
        fallbackSource = fallback;
    }

    @Override
    public boolean getFlowCastIconEnable() {
        // The && form yields false when there is no fallback and the fallback's own answer
        // otherwise: with a fallback returning true the result is true, with none it is false.
        return fallbackSource != null && fallbackSource.getFlowCastIconEnable();
    }

    @Override
    public boolean getFlowCastIconFastCast() {
        // Same false-at-end-of-chain rule as the other boolean flags; the fallback is consulted on
        // each call rather than cached, so a fallback whose answer changes is seen at once.
        return fallbackSource != null && fallbackSource.getFlowCastIconFastCast();
    }

    @Override
    public boolean getFlowCastIconShouldShowOnNoAvailableDevices() {
        return fallbackSource != null && fallbackSource.getFlowCastIconShouldShowOnNoAvailableDevices();
    }

    @Override
    public boolean getFlowCastIconShouldShowHelp() {
        return fallbackSource != null && fallbackSource.getFlowCastIconShouldShowHelp();
    }

    @Override
    public boolean getFlowCastIconShouldShowHelpOnAvailableDevices() {
        return fallbackSource != null && fallbackSource.getFlowCastIconShouldShowHelpOnAvailableDevices();
    }

    @Override
    public int getFlowSmartHelpMinimumGapInHours() {
        // Without a fallback the gap is 2; a fallback returning 6 makes this return 6, since the
        // default is used only when the field is null.
        return fallbackSource != null ? fallbackSource.getFlowSmartHelpMinimumGapInHours() : 2;
    }

    @Override
    public boolean getFlowSmartHelpResetSmartPlay() {
        // Defaults to false when no fallback exists, like most flags here.
        return fallbackSource != null && fallbackSource.getFlowSmartHelpResetSmartPlay();
    }

    @Override
    public boolean getFlowCastIntroductionEnable() {
        return fallbackSource != null && fallbackSource.getFlowCastIntroductionEnable();
    }

    @Override
    public int getFlowCastIntroductionMinimumGapInDays() {
        // With no fallback this returns 30, so the end of the chain always provides a positive gap
        // for this value.
        return fallbackSource != null ? fallbackSource.getFlowCastIntroductionMinimumGapInDays() : 30;
    }

    @Override
    public boolean getFlowSmartInstallEnable() {
        return fallbackSource != null && fallbackSource.getFlowSmartInstallEnable();
    }

    @Override
    public int getFlowSmartInstallMinimumGapInDays() {
        // Returns 30 when no fallback is set, the same default as the cast introduction gap.
        return fallbackSource != null ? fallbackSource.getFlowSmartInstallMinimumGapInDays() : 30;
    }

    @Override
    public boolean getFlowSmartInstallIncludeUnpairedDevices() {
        // The || form inverts the usual default: with no fallback this returns true, and with one
        // it returns whatever the fallback says, so a fallback returning false still turns it off.
        return fallbackSource == null || fallbackSource.getFlowSmartInstallIncludeUnpairedDevices();
    }


    @Override
    public JSONObject getFlowSmartInstallGuided(String appId) {
        // appId is passed through unchanged; at the end of the chain a new empty JSONObject is
        // built on every call, so no instance is shared between callers.
        return fallbackSource != null ? fallbackSource.getFlowSmartInstallGuided(appId) : new JSONObject();
    }

    @Override
    public JSONObject getFlowGuidedAppInstall(String appId) {
        // Same shape as the smart-install guided lookup: delegate with the same appId, or a fresh
        // empty JSONObject when there is no fallback.
        return fallbackSource != null ? fallbackSource.getFlowGuidedAppInstall(appId) : new JSONObject();
    }


    @Override
    public boolean getFlowSmartInstallShowAllUninstalled() {
        // Like the unpaired-devices flag, this defaults to true rather than false when no fallback
        // exists.
        return fallbackSource == null || fallbackSource.getFlowSmartInstallShowAllUninstalled();
    }

    @Override
    public boolean getFlowSmartPlayEnable() {
        // False when there is no fallback, so this flag is off by default at the end of the chain.
        return fallbackSource != null && fallbackSource.getFlowSmartPlayEnable();
    }

    @Override
    public int getFlowSmartPlayFrequency() {
        // Returns 0 when no fallback is present, the only numeric default here that is zero.
        return fallbackSource != null ? fallbackSource.getFlowSmartPlayFrequency() : 0;
    }

    @Override
    public boolean getFlowSmartPlayPersistAcrossSessions() {
        // Off by default when no fallback exists.
        return fallbackSource != null && fallbackSource.getFlowSmartPlayPersistAcrossSessions();
    }

    @Override
    public boolean getFlowSmartPlayRepeatUntilUserSelectsDevice() {
        return fallbackSource != null && fallbackSource.getFlowSmartPlayRepeatUntilUserSelectsDevice();
    }

    @Override
    public boolean getFlowSmartPlayInvokePlayOnLocalDevice() {
        return fallbackSource != null && fallbackSource.getFlowSmartPlayInvokePlayOnLocalDevice();
    }


    @Override
    public boolean getFlowDeepLinkShowDeviceSelection() {
        // Defaults to false at the end of the chain.
        return fallbackSource != null && fallbackSource.getFlowDeepLinkShowDeviceSelection();
    }


    @Override
    public boolean getFlowDisconnectPlayOnPhone() {
        // With no fallback this returns false.
        return fallbackSource != null && fallbackSource.getFlowDisconnectPlayOnPhone();
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniPlayer() {
        return fallbackSource != null && fallbackSource.getFlowMiniCastControllerEnableMiniPlayer();
    }

    @Override
    public boolean getFlowMiniCastControllerEnableMiniDeviceSelection() {
        return fallbackSource != null && fallbackSource.getFlowMiniCastControllerEnableMiniDeviceSelection();
    }

    @Override
    public boolean getFlowSwitchVideoShowOnSmartPlay() {
        return fallbackSource != null && fallbackSource.getFlowSwitchVideoShowOnSmartPlay();
    }

    @Override
    public boolean getFlowSmartNotificationShowDeviceSelection() {
        return fallbackSource != null && fallbackSource.getFlowSmartNotificationShowDeviceSelection();
    }

    @Override
    public boolean getFlowHelpShowFirstTimeOnCastIcon() {
        return fallbackSource != null && fallbackSource.getFlowHelpShowFirstTimeOnCastIcon();
    }

    @Override
    public int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() {
        // Returns 4 when there is no fallback, otherwise the fallback's number unchanged.
        return fallbackSource != null ? fallbackSource.getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted() : 4;
    }

    @Override
    public boolean getFlowCastBarShowOnlyNonChromeCastDevices() {
        // All five cast-bar visibility flags that follow use the same false default when no
        // fallback exists.
        return fallbackSource != null && fallbackSource.getFlowCastBarShowOnlyNonChromeCastDevices();
    }

    @Override
    public boolean getFlowCastBarNoDeviceAvailableVisibility() {
        return fallbackSource != null && fallbackSource.getFlowCastBarNoDeviceAvailableVisibility();
    }

    @Override
    public boolean getFlowCastBarNotConnectedVisibility() {
        return fallbackSource != null && fallbackSource.getFlowCastBarNotConnectedVisibility();
    }

    @Override
    public boolean getFlowCastBarConnectedVisibility() {
        return fallbackSource != null && fallbackSource.getFlowCastBarConnectedVisibility();
    }

    @Override
    public boolean getFlowCastBarConnectingVisibility() {
        return fallbackSource != null && fallbackSource.getFlowCastBarConnectingVisibility();
    }

    @Override
    public boolean getFlowCastBarPlayingVisibility() {
        return fallbackSource != null && fallbackSource.getFlowCastBarPlayingVisibility();
    }

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardSmartInstallLayout() {
        // Card layouts default to an enum constant rather than null, which keeps the @NonNull
        // promise at the end of the chain; here the default is OVERLAY.
        return fallbackSource != null ? fallbackSource.getCardSmartInstallLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @NonNull
    @Override
    public String getCardSmartInstallTitle() {
        // Most text getters end the chain with the empty string instead of null, so callers
        // receive a non-null value when no fallback exists.
        return fallbackSource != null ? fallbackSource.getCardSmartInstallTitle() : "";
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallSubtitle() {
        // The declared type is CharSequence, and the empty String literal satisfies it, so the
        // same default serves both String and CharSequence getters.
        return fallbackSource != null ? fallbackSource.getCardSmartInstallSubtitle() : "";
    }

    @NonNull
    @Override
    public String getCardSmartInstallConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardSmartInstallConfirmActionLabel() : "";
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedTitle() {
        // Empty string when no fallback is set, like the other smart-install texts.
        return fallbackSource != null ? fallbackSource.getCardSmartInstallGuidedTitle() : "";
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedSubtitle() {
        return fallbackSource != null ? fallbackSource.getCardSmartInstallGuidedSubtitle() : "";
    }

    @NonNull
    @Override
    public String getCardSmartInstallGuidedConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardSmartInstallGuidedConfirmActionLabel() : "";
    }


    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceTitle() {
        // Returns a CharSequence; the default is the empty String.
        return fallbackSource != null ? fallbackSource.getCardSmartInstallMultiDeviceTitle() : "";
    }

    @NonNull
    @Override
    public CharSequence getCardSmartInstallMultiDeviceSubtitle() {
        return fallbackSource != null ? fallbackSource.getCardSmartInstallMultiDeviceSubtitle() : "";
    }



    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIntroductionLayout() {
        // Defaults to OVERLAY, the same as the smart-install card.
        return fallbackSource != null ? fallbackSource.getCardCastIntroductionLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @NonNull
    @Override
    public String getCardCastIntroductionTitle() {
        // The cast introduction texts all end the chain with the empty string.
        return fallbackSource != null ? fallbackSource.getCardCastIntroductionTitle() : "";
    }

    @NonNull
    @Override
    public CharSequence getCardCastIntroductionSubtitle() {
        return fallbackSource != null ? fallbackSource.getCardCastIntroductionSubtitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastIntroductionConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardCastIntroductionConfirmActionLabel() : "";
    }

    // Cast Icon
    @NonNull
    @Override
    public LayoutsConfig.CardLayout getCardCastIconLayout() {
        // Unlike the smart-install and introduction cards, this layout defaults to INTERSTITIAL.
        return fallbackSource != null ? fallbackSource.getCardCastIconLayout() : LayoutsConfig.CardLayout.INTERSTITIAL;
    }

    @NonNull
    @Override
    public String getCardCastIconTextLine() {
        // Empty text default when there is no fallback.
        return fallbackSource != null ? fallbackSource.getCardCastIconTextLine() : "";
    }
    @NonNull
    @Override
    public String getCardCastIconTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastIconTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastIconNoDevicesTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastIconNoDevicesSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastIconNoDevicesSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastIconHelpTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastIconHelpTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastIconHelpURL() {
        // The help address also defaults to the empty string, not null, when no fallback is set.
        return fallbackSource != null ? fallbackSource.getCardCastIconHelpURL() : "";
    }

    // Finding Device

    @NonNull
    @Override
    public LayoutsConfig.CardLayout getFindingDeviceLayout() {
        // Defaults to OVERLAY when there is no fallback.
        return fallbackSource != null ? fallbackSource.getFindingDeviceLayout() : LayoutsConfig.CardLayout.OVERLAY;
    }

    @NonNull
    @Override
    public String getCardFindingDeviceTitle() {
        // The finding-device texts are among the few with non-empty English defaults, so this card
        // has visible wording even with no fallback.
        return fallbackSource != null ? fallbackSource.getCardFindingDeviceTitle() : "Tap to TV";
    }

    @NonNull
    @Override
    public String getCardFindingDeviceSubtitle() {
        // Non-empty default text used only at the end of the chain.
        return fallbackSource != null ? fallbackSource.getCardFindingDeviceSubtitle() : "Finding nearby TV devices";
    }

    @NonNull
    @Override
    public String getCardFindingDeviceConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardFindingDeviceConfirmActionLabel() : "Play On Phone";
    }

    @NonNull
    @Override
    public String getCardFindingTextSingleDevice() {
        // Separate defaults exist for single-device and multi-device wording; the caller picks the
        // getter, and this class only supplies the text.
        return fallbackSource != null ? fallbackSource.getCardFindingTextSingleDevice() : "Finding device";
    }

    @NonNull
    @Override
    public String getCardFindingTextMultipleDevice() {
        return fallbackSource != null ? fallbackSource.getCardFindingTextMultipleDevice() : "Finding castable devices";
    }

    @NonNull
    // Smart Play
    @Override
    public LayoutsConfig.CardLayout getCardSmartPlayLayout() {
        // Defaults to INTERSTITIAL, like the cast icon card.
        return fallbackSource != null ? fallbackSource.getCardSmartPlayLayout() : LayoutsConfig.CardLayout.INTERSTITIAL;
    }

    @NonNull
    @Override
    public String getCardSmartPlayTitle() {
        return fallbackSource != null ? fallbackSource.getCardSmartPlayTitle() : "";
    }

    @NonNull
    @Override
    public String getCardSmartPlaySubTitle() {
        return fallbackSource != null ? fallbackSource.getCardSmartPlaySubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationTitle() {
        // One of the few text getters with a non-empty default.
        return fallbackSource != null ? fallbackSource.getCardSmartPlayNotificationTitle() : "Select a Device";
    }

    @NonNull
    @Override
    public String getCardSmartPlayNotificationSubtitle() {
        // The default contains the literal token <remote_device_screen_type>; this method returns
        // it as is, so any substitution has to happen in the caller.
        return fallbackSource != null ? fallbackSource.getCardSmartPlayNotificationSubtitle() : "Cast to TV or play on <remote_device_screen_type>";
    }

    // Device Status
    @NonNull
    @Override
    public String getCardDeviceStatusSelectedText() {
        // Each device status text defaults to the empty string when no fallback exists.
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusSelectedText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPoweringOnText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusPoweringOnText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusPairingText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusPairingText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusInstallingText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusInstallingText() : "";
    }

    @NonNull
    @Override
    public String getCardLDeviceStatusLaunchingText() {
        // Delegates under the same method name to the fallback, so a subclass overriding it must
        // keep this exact spelling to take part in the chain.
        return fallbackSource != null ? fallbackSource.getCardLDeviceStatusLaunchingText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectingText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusConnectingText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusConnectedText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusConnectedText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusNotConnectedText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusNotConnectedText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusCancelButtonText() {
        // Button labels follow the same empty-string default.
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusCancelButtonText() : "";
    }

    @NonNull
    @Override
    public String getCardDeviceStatusDisconnectButtonText() {
        return fallbackSource != null ? fallbackSource.getCardDeviceStatusDisconnectButtonText() : "";
    }


    // Pairing
    @NonNull
    @Override
    public String getPairingCardLayout() {
        // The pairing layout is a plain String rather than a CardLayout value, defaulting to
        // "fixed", so nothing here checks it against a fixed set of names.
        return fallbackSource != null ? fallbackSource.getPairingCardLayout() : "fixed";
    }


    // App Install
    @NonNull
    @Override
    public String getCardAppInstallLayout() {
        // Also a String layout name, defaulting to "interstitial_v1" when no fallback exists.
        return fallbackSource != null ? fallbackSource.getCardAppInstallLayout() : "interstitial_v1";
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptTitle() {
        // App install prompt texts all default to the empty string.
        return fallbackSource != null ? fallbackSource.getCardAppInstallPromptTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallPromptSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallPromptConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallPromptConfirmActionLabel() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallLaunchAppStoreTitle() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallLaunchAppStoreTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationTitle() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallConfirmationTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallConfirmationKeypadTitle() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallConfirmationKeypadTitle() : "";
    }

    @Override
    public String getCardAppInstallWaitingTitle() {
        // Declared without @NonNull, unlike most neighbors; its own default is still the empty
        // string.
        return fallbackSource != null ? fallbackSource.getCardAppInstallWaitingTitle() : "";
    }

    @Override
    public String getCardAppInstallWaitingInstallNotStartedText() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallWaitingInstallNotStartedText() : "";
    }

    @Override
    public String getCardAppInstallWaitingRetryActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallWaitingRetryActionLabel() : "";
    }

    @Override
    public String getCardAppInstallSuccessTitle() {
        // Empty string at the end of the chain.
        return fallbackSource != null ? fallbackSource.getCardAppInstallSuccessTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureTitle() {
        // Failure texts default to the empty string.
        return fallbackSource != null ? fallbackSource.getCardAppInstallFailureTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallFailureSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardAppInstallFailureConfirmationActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardAppInstallFailureConfirmationActionLabel() : "";
    }

    @NonNull
    @Override
    public String getCardManualAppInstallTitle() {
        return fallbackSource != null ? fallbackSource.getCardManualAppInstallTitle() : "";
    }

    @NonNull
    @Override
    public String getCardManualAppInstallConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardManualAppInstallConfirmActionLabel() : "";
    }

    @Override
    public String getCardGuidedAppInstallTitle() {
        // Declared without @NonNull; without a fallback it still returns the empty string.
        return fallbackSource != null ? fallbackSource.getCardGuidedAppInstallTitle() : "";
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallConfirmActionLabel() {
        return fallbackSource != null ? fallbackSource.getCardGuidedAppInstallConfirmActionLabel() : "";
    }

    @NonNull
    @Override
    public String getCardGuidedAppInstallRemoteConfigUrl(String appId) {
        // appId is forwarded unchanged; with no fallback the result is the empty string whatever
        // appId is.
        return fallbackSource != null ? fallbackSource.getCardGuidedAppInstallRemoteConfigUrl(appId) : "";
    }

    @NonNull
    @Override
    public JSONObject getCardGuidedAppInstallInstructions(String appId) {
        // Builds a new empty JSONObject per call when there is no fallback, the same as the other
        // per-app JSON lookups.
        return fallbackSource != null ? fallbackSource.getCardGuidedAppInstallInstructions(appId) : new JSONObject();
    }
    
    // Player

    @NonNull
    @Override
    public String getCardPlayerLayout() {
        // The player layout is a String name defaulting to "default_interstitial".
        return fallbackSource != null ? fallbackSource.getCardPlayerLayout() : "default_interstitial";
    }

    // Mini Player
    @Override
    public boolean getCardMiniPlayerShowProgressBarAtTop() {
        // False when no fallback exists.
        return fallbackSource != null && fallbackSource.getCardMiniPlayerShowProgressBarAtTop();
    }


    // Cast Bar
    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableTitle() {
        // Every cast-bar title and subtitle below ends the chain with the empty string.
        return fallbackSource != null ? fallbackSource.getCardCastBarNoDevicesAvailableTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarNoDevicesAvailableSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarNoDevicesAvailableSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarNotConnectedSingleDeviceTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedSingleDeviceSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarNotConnectedSingleDeviceSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarNotConnectedMultipleDeviceTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarNotConnectedMultipleDeviceSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarNotConnectedMultipleDeviceSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarConnectedTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarConnectedSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarConnectedSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarConnectingTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarConnectingSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarConnectingSubTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarPlayingTitle() : "";
    }

    @NonNull
    @Override
    public String getCardCastBarPlayingSubTitle() {
        return fallbackSource != null ? fallbackSource.getCardCastBarPlayingSubTitle() : "";
    }

    @Override
    public boolean disablePlayPauseButtonForLiveContentCastBar() {
        // Defaults to false at the end of the chain.
        return fallbackSource != null && fallbackSource.disablePlayPauseButtonForLiveContentCastBar();
    }

    @Override
    public boolean showProgressBarAtTopCastBar() {
        // False without a fallback, matching the mini player's progress bar flag.
        return fallbackSource != null && fallbackSource.showProgressBarAtTopCastBar();
    }

    @NonNull
    @Override
    public String getPlayActionButtonTypeForLiveContent() {
        // Empty string when no fallback is set, so callers get a non-null button type name.
        return fallbackSource != null ? fallbackSource.getPlayActionButtonTypeForLiveContent() : "";
    }


    @Override
    public boolean shouldSyncReconnect() {
        // Returns false when there is no fallback.
        return fallbackSource != null && fallbackSource.shouldSyncReconnect();
    }

    @NonNull
    @Override
    public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // Defaults to HYBRID when no fallback exists; otherwise the fallback's enum value is
        // returned unchanged.
        return fallbackSource != null ? fallbackSource.getChromecastSyncType() :  LayoutsConfig.ChromecastSyncType.HYBRID;
    }
}
