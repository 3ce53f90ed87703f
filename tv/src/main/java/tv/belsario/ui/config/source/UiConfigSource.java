/*
 * Defines every UI setting a configuration source must answer: flow switches and counts that
 * decide whether and how cast-related screens appear, card layouts, and the display text for each
 * card. The two sources in this package each override a subset and leave the rest to their shared
 * superclass. Most text and layout getters are annotated non-null, so an implementation must
 * return a fallback rather than null.
 */
package tv.belsario.ui.config.source;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;

public interface UiConfigSource {

    /**
     * Flow getters return plain ints and booleans, so an implementation cannot report a setting as
     * unset. A source that wants to defer must return another value itself, as the cloud source
     * does by reading its superclass first.
     */
    int getFlowSmartHelpMinimumGapInHours();

    boolean getFlowSmartHelpResetSmartPlay();

    boolean getFlowCastIconEnable();

    boolean getFlowCastIconFastCast();

    boolean getFlowCastIconShouldShowOnNoAvailableDevices();

    boolean getFlowCastIconShouldShowHelp();

    boolean getFlowCastIconShouldShowHelpOnAvailableDevices();

    boolean getFlowCastIntroductionEnable();

    int getFlowCastIntroductionMinimumGapInDays();

    boolean getFlowSmartInstallEnable();

    int getFlowSmartInstallMinimumGapInDays();

    boolean getFlowSmartInstallIncludeUnpairedDevices();

    /**
     * These lookups, keyed by device type or receiver application id, return a JSONObject with no
     * non-null annotation, so the contract does not rule out a null result.
     */
    JSONObject getFlowSmartInstallGuided(String deviceType);

    JSONObject getFlowGuidedAppInstall(String receiverApplicationId);

    boolean getFlowSmartInstallShowAllUninstalled();

    boolean getFlowSmartPlayEnable();

    /**
     * An int with no declared range; neither overriding source in this package checks it.
     */
    int getFlowSmartPlayFrequency();

    boolean getFlowSmartPlayPersistAcrossSessions();

    boolean getFlowSmartPlayRepeatUntilUserSelectsDevice();

    boolean getFlowSmartPlayInvokePlayOnLocalDevice();

    boolean getFlowDeepLinkShowDeviceSelection();

    boolean getFlowDisconnectPlayOnPhone();

    boolean getFlowMiniCastControllerEnableMiniPlayer();

    boolean getFlowMiniCastControllerEnableMiniDeviceSelection();

    boolean getFlowSwitchVideoShowOnSmartPlay();

    boolean getFlowSmartNotificationShowDeviceSelection();

    boolean getFlowHelpShowFirstTimeOnCastIcon();

    int getAutomaticDeviceSelectionMinimumWaitInSecondsSinceDiscoveryStarted();

    boolean getFlowCastBarShowOnlyNonChromeCastDevices();

    boolean getFlowCastBarNoDeviceAvailableVisibility();

    boolean getFlowCastBarNotConnectedVisibility();

    boolean getFlowCastBarConnectedVisibility();

    boolean getFlowCastBarConnectingVisibility();

    boolean getFlowCastBarPlayingVisibility();

    /**
     * Card layout getters return LayoutsConfig.CardLayout, unlike the pairing, app-install and
     * player layout getters further down, which return String.
     */
    @NonNull
    LayoutsConfig.CardLayout getCardCastIntroductionLayout();

    @NonNull
    String getCardCastIntroductionTitle();

    /**
     * Declared as CharSequence rather than String, leaving room for styled text such as the
     * spanned output of UiConfigTextEnricher.enrichText. Callers should not cast the result to
     * String.
     */
    @NonNull
    CharSequence getCardCastIntroductionSubtitle();

    @NonNull
    String getCardCastIntroductionConfirmActionLabel();

    @NonNull
    LayoutsConfig.CardLayout getCardSmartInstallLayout();

    @NonNull
    String getCardSmartInstallTitle();

    @NonNull
    CharSequence getCardSmartInstallSubtitle();

    @NonNull
    String getCardSmartInstallConfirmActionLabel();

    @NonNull
    String getCardSmartInstallGuidedTitle();

    @NonNull
    String getCardSmartInstallGuidedSubtitle();

    @NonNull
    String getCardSmartInstallGuidedConfirmActionLabel();

    @NonNull
    CharSequence getCardSmartInstallMultiDeviceTitle();

    @NonNull
    CharSequence getCardSmartInstallMultiDeviceSubtitle();

    @NonNull
    LayoutsConfig.CardLayout getCardCastIconLayout();

    @NonNull
    String getCardCastIconTextLine();

    @NonNull
    String getCardCastIconTitle();

    @NonNull
    String getCardCastIconNoDevicesTitle();

    @NonNull
    String getCardCastIconNoDevicesSubTitle();

    @NonNull
    String getCardCastIconHelpTitle();

    @NonNull
    String getCardCastIconHelpURL();

    @NonNull
    LayoutsConfig.CardLayout getFindingDeviceLayout();

    @NonNull
    String getCardFindingDeviceTitle();

    @NonNull
    String getCardFindingDeviceSubtitle();

    @NonNull
    String getCardFindingDeviceConfirmActionLabel();

    @NonNull
    String getCardFindingTextSingleDevice();

    @NonNull
    String getCardFindingTextMultipleDevice();

    @NonNull
    LayoutsConfig.CardLayout getCardSmartPlayLayout();

    @NonNull
    String getCardSmartPlayTitle();

    @NonNull
    String getCardSmartPlaySubTitle();

    @NonNull
    String getCardSmartPlayNotificationTitle();

    @NonNull
    String getCardSmartPlayNotificationSubtitle();

    @NonNull
    String getCardDeviceStatusSelectedText();

    @NonNull
    String getCardDeviceStatusPoweringOnText();

    @NonNull
    String getCardDeviceStatusPairingText();

    @NonNull
    String getCardDeviceStatusInstallingText();

    @NonNull
    String getCardLDeviceStatusLaunchingText();

    @NonNull
    String getCardDeviceStatusConnectingText();

    @NonNull
    String getCardDeviceStatusConnectedText();

    @NonNull
    String getCardDeviceStatusNotConnectedText();

    @NonNull
    String getCardDeviceStatusCancelButtonText();

    @NonNull
    String getCardDeviceStatusDisconnectButtonText();

    /**
     * Returns a String, not a CardLayout, so it cannot be handled the same way as the card layout
     * getters above.
     */
    @NonNull
    String getPairingCardLayout();

    @NonNull
    String getCardAppInstallLayout();

    @NonNull
    String getCardAppInstallPromptTitle();

    @NonNull
    String getCardAppInstallPromptSubTitle();

    @NonNull
    String getCardAppInstallPromptConfirmActionLabel();

    @NonNull
    String getCardAppInstallLaunchAppStoreTitle();

    @NonNull
    String getCardAppInstallConfirmationTitle();

    @NonNull
    String getCardAppInstallConfirmationKeypadTitle();

    /**
     * This getter and the next three lack a non-null annotation, unlike their neighbours, so the
     * contract allows null here.
     */
    String getCardAppInstallWaitingTitle();

    String getCardAppInstallWaitingInstallNotStartedText();

    String getCardAppInstallWaitingRetryActionLabel();

    String getCardAppInstallSuccessTitle();

    @NonNull
    String getCardAppInstallFailureTitle();

    @NonNull
    String getCardAppInstallFailureSubTitle();

    @NonNull
    String getCardAppInstallFailureConfirmationActionLabel();

    @NonNull
    String getCardManualAppInstallTitle();

    @NonNull
    String getCardManualAppInstallConfirmActionLabel();

    @NonNull
    String getCardGuidedAppInstallTitle();

    @NonNull
    String getCardGuidedAppInstallConfirmActionLabel();

    /**
     * Keyed by device model; the non-null annotation requires a result even for a model the source
     * has no entry for.
     */
    @NonNull
    String getCardGuidedAppInstallRemoteConfigUrl(String deviceModel);

    @NonNull
    JSONObject getCardGuidedAppInstallInstructions(String deviceModel);

    @NonNull
    String getCardPlayerLayout();

    /**
     * Applies to the mini player only; the cast bar has its own showProgressBarAtTopCastBar flag.
     */
    boolean getCardMiniPlayerShowProgressBarAtTop();

    @NonNull
    String getCardCastBarNoDevicesAvailableTitle();

    @NonNull
    String getCardCastBarNoDevicesAvailableSubTitle();

    @NonNull
    String getCardCastBarNotConnectedSingleDeviceTitle();

    @NonNull
    String getCardCastBarNotConnectedSingleDeviceSubTitle();

    @NonNull
    String getCardCastBarNotConnectedMultipleDeviceTitle();

    @NonNull
    String getCardCastBarNotConnectedMultipleDeviceSubTitle();

    @NonNull
    String getCardCastBarConnectedTitle();

    @NonNull
    String getCardCastBarConnectedSubTitle();

    @NonNull
    String getCardCastBarConnectingTitle();

    @NonNull
    String getCardCastBarConnectingSubTitle();

    @NonNull
    String getCardCastBarPlayingTitle();

    @NonNull
    String getCardCastBarPlayingSubTitle();

    boolean disablePlayPauseButtonForLiveContentCastBar();

    boolean showProgressBarAtTopCastBar();

    @NonNull
    String getPlayActionButtonTypeForLiveContent();

    /**
     * Both sources in this package override this. The cloud source applies its has-check over the
     * superclass value, and the local source returns the LayoutsConfig value directly.
     */
    boolean shouldSyncReconnect();

    /**
     * Of the sources here, only LocalApiUiConfigSource overrides this. Otherwise the superclass
     * answers, and it must still return a non-null value.
     */
    @NonNull
    LayoutsConfig.ChromecastSyncType getChromecastSyncType();
}
