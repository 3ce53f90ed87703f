/*
 * Declares the read-only settings a card-based cast UI draws on: feature switches, display counts
 * and timings, per-card layouts, localized strings and JSON style data. It holds no state and
 * needs no call order, since every getter is independent. Most String and layout getters are
 * annotated @NonNull, so callers can use those results without a null check.
 */
package tv.belsario.repackaged;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;

/**
 * Card layout, text and feature settings.
 */
public interface CardTextDefaults {

	boolean isPairingEnabled();

	@NonNull
	String getInstallTitle();

	@NonNull
	String getPausedText();

	@NonNull
	String getVolumeLabel();

	boolean isSkipEnabled();

	@NonNull
	String getInstallImageUrl();

	@NonNull
	String getErrorTitle();

	@NonNull
	String getInstallSubtitle();

	@NonNull
	String getNoDevicesText();

	@NonNull
	String getInstallButtonText();

	/**
	 * Plain int counts and timings such as this, getDismissLimit, getDisplayDelay and getTimeout
	 * carry no unit or range in the declaration, so check the implementation before assuming one.
	 */
	int getDisplayLimit();

	int getDismissLimit();

	boolean isCastIconEnabled();

	@NonNull
	String getBackButtonText();

	int getDisplayDelay();

	boolean isWelcomeEnabled();

	boolean isArtworkEnabled();

	@NonNull
	String getDisconnectedText();

	boolean isDismissEnabled();

	@NonNull
	String getCancelButtonText();

	String getBackgroundImageUrl();

	boolean isExpandedControllerEnabled();

	boolean isAnimationEnabled();

	boolean isRemindLaterEnabled();

	@NonNull
	String getUpNextText();

	@NonNull
	String getIntroTitle();

	@NonNull
	String getPauseButtonText();

	@NonNull
	String getCastingToText();

	@NonNull
	String getRetryButtonText();

	@NonNull
	String getHeaderText();

	@NonNull
	String getIntroButtonText();

	@NonNull
	String getSeekForwardText();

	int getThemeId();

	@NonNull
	String getReconnectText();

	@NonNull
	LayoutsConfig.ChromecastSyncType getChromecastSyncType();

	@NonNull
	String getDeviceImageUrl();

	@NonNull
	String getDeviceSubtitle();

	@NonNull
	String getOkButtonText();

	@NonNull
	String getAudioTracksLabel();

	@NonNull
	String getDeviceButtonText();

	boolean isFeedbackEnabled();

	@NonNull
	String getConnectSubtitle();

	@NonNull
	String getFooterText();

	boolean isDeviceListEnabled();

	boolean isBlurEnabled();

	@NonNull
	String getBufferingText();

	boolean isPlaybackSpeedEnabled();

	@NonNull
	String getStopButtonText();

	String getCustomBoldFontPath();

	@NonNull
	String getLaterText();

	@NonNull
	String getDeviceListTitle();

	boolean isInstallPromptEnabled();

	boolean isAudioTrackControlEnabled();

	boolean isCardEnabled();

	@NonNull
	String getIntroImageUrl();

	@NonNull
	String getDisconnectText();

	@NonNull
	String getConnectButtonText();

	@NonNull
	String getCloseButtonText();

	@NonNull
	String getErrorMessage();

	@NonNull
	String getPlayTitle();

	String getCustomFontPath();

	@NonNull
	String getConnectingText();

	int getTimeout();

	/**
	 * Each screen has its own layout getter (device, install, intro, connect and play), and all of
	 * them are declared never to return null.
	 */
	@NonNull
	LayoutsConfig.CardLayout getDeviceCardLayout();

	@NonNull
	LayoutsConfig.CardLayout getInstallCardLayout();

	@NonNull
	String getRemoteTitle();

	@NonNull
	String getHelpUrl();

	String getLogoUrl();

	boolean isAutoLaunchEnabled();

	@NonNull
	String getPlaySubtitle();

	@NonNull
	String getFinishedText();

	boolean isNotificationEnabled();

	@NonNull
	String getHelpText();

	boolean isHelpEnabled();

	/**
	 * Returns CharSequence rather than String, so an implementation may supply styled text; the
	 * same holds for the connect, intro and install messages.
	 */
	@NonNull
	CharSequence getPlayMessage();

	@NonNull
	String getDismissButtonText();

	@NonNull
	LayoutsConfig.CardLayout getIntroCardLayout();

	boolean isAutoPlayEnabled();

	@NonNull
	String getPlayButtonText();

	@NonNull
	LayoutsConfig.CardLayout getConnectCardLayout();

	@NonNull
	LayoutsConfig.CardLayout getPlayCardLayout();

	boolean isOverlayEnabled();

	@NonNull
	String getLearnMoreText();

	@NonNull
	String getSeekBackwardText();

	@NonNull
	String getWatchNowText();

	@NonNull
	String getPlayImageUrl();

	boolean isSeekEnabled();

	boolean isDarkModeEnabled();

	boolean isTooltipEnabled();

	boolean isCaptionsControlEnabled();

	@NonNull
	String getResumeButtonText();

	@NonNull
	String getSearchingText();

	@NonNull
	String getConnectTitle();

	@NonNull
	JSONObject getCardStyle(String cardType);

	@NonNull
	CharSequence getConnectMessage();

	boolean isStopOnExitEnabled();

	@NonNull
	String getIntroSubtitle();

	@NonNull
	CharSequence getIntroMessage();

	JSONObject getCardAttributes(String v);

	JSONObject getCardProperties(String v);

	/**
	 * Generic text lookup by key, declared never to return null, alongside the many named text
	 * getters.
	 */
	@NonNull
	String getText(String v);

	boolean isProgressEnabled();

	boolean isMiniControllerEnabled();

	boolean isVolumeControlEnabled();

	boolean isFullScreenEnabled();

	boolean isDisconnectEnabled();

	@NonNull
	CharSequence getInstallMessage();

	@NonNull
	String getConnectImageUrl();

	@NonNull
	String getDeviceTitle();

	@NonNull
	String getLoadingText();

	@NonNull
	String getConnectedText();

	@NonNull
	String getPlayingOnText();

	@NonNull
	String getSelectDeviceText();

	@NonNull
	String getRemoteSubtitle();

	@NonNull
	String getCaptionsLabel();

}
