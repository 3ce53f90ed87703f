/*
 * Gives code anywhere in the process one shared object for reading card layouts, feature switches,
 * show limits, display texts, colours and JSON styles, by passing each CardTextDefaults call to a
 * single delegate. The delegate is a chain of seven nested objects, built once from ConfigManager,
 * the layouts config from CardManager and the application Context when the singleton is first
 * created. Almost every method returns the chain's answer unchanged. The component and device
 * config getters also run the chain's JSON result through JSONReadHelper. initForTesting rebuilds
 * the chain in place, so later calls on the same instance read from the new sources.
 */
package tv.belsario.repackaged;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.JSONReadHelper;

/**
 * Singleton facade for static access to the cards config.
 */
public final class LayoutConfigFacade implements CardTextDefaults {

    /**
     * Created on the first call to getInstance() and kept for the life of the process.
     */
    private static @Nullable LayoutConfigFacade instance;

    /**
     * Creates the instance lazily on the first call, and the delegate chain is built at that
     * moment. If building the chain throws, the assignment never happens and instance stays null,
     * so the next call tries the whole construction again.
     */
    public static LayoutConfigFacade getInstance() {

        // The null check is the only guard around creation. Once it passes, every later call gets
        // the same object, so all callers share whichever delegate this object currently holds.
        if (instance == null) {
            // Constructing runs the delegate field initializer before the empty constructor body.
            // That calls ConfigManager.getInstance(), CardManager.getLayoutsConfig() and
            // BelsarioContext.getInstance() right here, so those sources must already be set up.
            instance = new LayoutConfigFacade();
        }

        // Callers may keep this reference. Every getter reads the delegate field at call time, so
        // a chain swapped in later by initForTesting is seen through references obtained earlier
        // as well.
        return instance;
    }

    /**
     * This initializer runs when the singleton is constructed. ConfigManager, the layouts config
     * from CardManager and the BelsarioContext context must already be available at the first
     * getInstance() call.
     */
    private @NonNull CardTextDefaults delegate = buildDelegate(
            ConfigManager.getInstance(),
            CardManager.getLayoutsConfig(),
            BelsarioContext.getInstance().getApplicationContext()
    );

    /**
     * The constructor is private and empty, and all setup lives in the delegate field initializer,
     * so other classes can obtain the object only through getInstance.
     */
    private LayoutConfigFacade() {
    }

    /**
     * Builds and returns a fresh chain on every call without assigning the delegate field; the
     * field initializer and initForTesting store the result themselves. configManager goes to two
     * layers, ConfigManagerCardText and AppConfigCardText. cardsConfig goes only to
     * LayoutsConfigCardText, and context goes only to LocalizedCardText.
     */
    private @NonNull CardTextDefaults buildDelegate(@NonNull ConfigManager configManager,
                                                    @NonNull LayoutsConfig cardsConfig,
                                                    @NonNull Context context
    ) {

        // The delegates form a chain of wrappers with DefaultCardText innermost. A call from this
        // facade enters LocalizedCardText first and passes inward through the layers. Changing the
        // nesting order changes which layer handles a value before the others.
        return new LocalizedCardText(
                new FormattedCardText(
                        new ConfigCardText(
                                new AppConfigCardText(
                                        new ConfigManagerCardText(
                                                new LayoutsConfigCardText(
                                                        new DefaultCardText(), cardsConfig
                                                ), configManager
                                        ), configManager
                                )
                        )
                ),

                context
        );

    }

    // enums

    @Override
    public @NonNull LayoutsConfig.CardLayout getCastIntroductionLayout() {
        // Every getter below forwards to the delegate chain without changing the result.
        return this.delegate.getCastIntroductionLayout();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getSmartInstallLayout() {
        // The layout getters return whatever enum constant the chain picked. The facade neither
        // substitutes a constant nor checks it against the matching enabled switch, such as
        // isSmartInstallEnabled.
        return this.delegate.getSmartInstallLayout();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getPairingLayout() {
        return this.delegate.getPairingLayout();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getSmartHelpLayout() {
        return this.delegate.getSmartHelpLayout();
    }

    @Override
    public @NonNull LayoutsConfig.CardLayout getSmartPlayLayout() {
        return this.delegate.getSmartPlayLayout();
    }

    @Override
    public @NonNull LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
        // Layouts and the sync type are enum values that come straight from the chain.
        return this.delegate.getChromecastSyncType();
    }

    // Booleans

    @Override
    public boolean isCastIntroductionEnabled() {
        // The facade keeps no copy of any flag. Each call asks the chain again, so any caching or
        // refresh behaviour belongs to the layers, not to this class.
        return this.delegate.isCastIntroductionEnabled();
    }

    @Override
    public boolean isSmartInstallEnabled() {
        return this.delegate.isSmartInstallEnabled();
    }

    @Override
    public boolean isPairingEnabled() {
        return this.delegate.isPairingEnabled();
    }

    @Override
    public boolean isSmartHelpEnabled() {
        return this.delegate.isSmartHelpEnabled();
    }

    @Override
    public boolean isSmartPlayEnabled() {
        return this.delegate.isSmartPlayEnabled();
    }

    @Override
    public boolean isSmartNotificationEnabled() {
        return this.delegate.isSmartNotificationEnabled();
    }

    @Override
    public boolean isSmartPlayAutoLaunchEnabled() {
        // This switch is read separately from isSmartPlayEnabled, and nothing here combines the
        // two. A caller that needs both conditions must check each one itself.
        return this.delegate.isSmartPlayAutoLaunchEnabled();
    }

    @Override
    public boolean isGuidedInstallEnabled() {
        return this.delegate.isGuidedInstallEnabled();
    }

    @Override
    public boolean isPlayerCardEnabled() {
        // The player card switch and the individual control switches that follow are independent
        // calls into the chain. The facade does not derive or disable the control switches from
        // this value.
        return this.delegate.isPlayerCardEnabled();
    }

    @Override
    public boolean isMiniControllerEnabled() {
        return this.delegate.isMiniControllerEnabled();
    }

    @Override
    public boolean isExpandedControllerEnabled() {
        return this.delegate.isExpandedControllerEnabled();
    }

    @Override
    public boolean isVolumeControlEnabled() {
        // Volume, captions, audio track, seek, play-pause and stop are each asked for on their
        // own. A caller building the controller reads each flag rather than relying on one master
        // setting.
        return this.delegate.isVolumeControlEnabled();
    }

    @Override
    public boolean isCaptionsControlEnabled() {
        return this.delegate.isCaptionsControlEnabled();
    }

    @Override
    public boolean isAudioTrackControlEnabled() {
        return this.delegate.isAudioTrackControlEnabled();
    }

    @Override
    public boolean isSeekControlEnabled() {
        return this.delegate.isSeekControlEnabled();
    }

    @Override
    public boolean isPlayPauseControlEnabled() {
        return this.delegate.isPlayPauseControlEnabled();
    }

    @Override
    public boolean isStopControlEnabled() {
        return this.delegate.isStopControlEnabled();
    }

    @Override
    public boolean isDisconnectEnabled() {
        return this.delegate.isDisconnectEnabled();
    }

    @Override
    public boolean isDeviceNameVisible() {
        return this.delegate.isDeviceNameVisible();
    }

    @Override
    public boolean isProgressBarVisible() {
        return this.delegate.isProgressBarVisible();
    }

    @Override
    public boolean isPosterImageVisible() {
        return this.delegate.isPosterImageVisible();
    }

    @Override
    public boolean isAutoDismissEnabled() {
        return this.delegate.isAutoDismissEnabled();
    }

    @Override
    public boolean isBackgroundBlurEnabled() {
        // From here on the getters write delegate without the this. prefix. It names the same
        // mutable field, so these methods also follow a chain replaced by initForTesting.
        return delegate.isBackgroundBlurEnabled();
    }

    @Override
    public boolean isLogoVisible() {
        return delegate.isLogoVisible();
    }

    @Override
    public boolean isHelpLinkVisible() {
        return delegate.isHelpLinkVisible();
    }

    @Override
    public boolean isLearnMoreVisible() {
        return delegate.isLearnMoreVisible();
    }

    @Override
    public boolean isOtherDevicesVisible() {
        return delegate.isOtherDevicesVisible();
    }

    @Override
    public boolean isSyncPairingEnabled() {
        return delegate.isSyncPairingEnabled();
    }

    @Override
    public boolean isSignInEnabled() {
        return delegate.isSignInEnabled();
    }

    @Override
    public boolean isInstallReminderEnabled() {
        return delegate.isInstallReminderEnabled();
    }

    @Override
    public boolean isChromecastSyncEnabled() {
        // This boolean and getChromecastSyncType come from separate chain calls. Nothing in the
        // facade ties the switch to the enum, so a caller may see sync disabled while a sync type
        // is still reported.
        return delegate.isChromecastSyncEnabled();
    }

    // int

    @Override
    public int getCastIntroductionMaxShowCount() {
        // Show counts, delay and timeout come back as the chain reports them, with no clamping
        // here.
        return this.delegate.getCastIntroductionMaxShowCount();
    }

    @Override
    public int getSmartInstallMaxShowCount() {
        // Only the limit is returned here. Nothing in this class counts how often a card has been
        // shown or compares a count with this value.
        return this.delegate.getSmartInstallMaxShowCount();
    }

    @Override
    public int getSmartPlayMaxShowCount() {
        return this.delegate.getSmartPlayMaxShowCount();
    }

    @Override
    public int getAutoDismissDelay() {
        return delegate.getAutoDismissDelay();
    }

    @Override
    public int getPlayerCardTimeout() {
        return delegate.getPlayerCardTimeout();
    }

    // String

    @Override
    public @NonNull String getCastIntroductionTitle() {
        // The @NonNull promise on these text getters rests on the chain. The facade adds no null
        // check and no fallback text of its own.
        return this.delegate.getCastIntroductionTitle();
    }

    @Override
    public @NonNull String getCastIntroductionSubtitle() {
        return this.delegate.getCastIntroductionSubtitle();
    }

    @Override
    public @NonNull String getCastIntroductionFooterText() {
        return this.delegate.getCastIntroductionFooterText();
    }

    @Override
    public @NonNull String getPairingTitle() {
        return this.delegate.getPairingTitle();
    }

    @Override
    public @NonNull String getPairingButtonText() {
        return this.delegate.getPairingButtonText();
    }

    @Override
    public @NonNull String getPairingCancelText() {
        return this.delegate.getPairingCancelText();
    }

    @Override
    public @NonNull String getPairingRetryText() {
        return this.delegate.getPairingRetryText();
    }

    @Override
    public @NonNull String getSmartHelpTitle() {
        return this.delegate.getSmartHelpTitle();
    }

    @Override
    public @NonNull String getSmartHelpSubtitle() {
        return this.delegate.getSmartHelpSubtitle();
    }

    @Override
    public @NonNull String getSmartHelpButtonText() {
        return this.delegate.getSmartHelpButtonText();
    }

    @Override
    public @NonNull String getSmartHelpSecondaryButtonText() {
        return this.delegate.getSmartHelpSecondaryButtonText();
    }

    @Override
    public @NonNull String getSmartHelpImageUrl() {
        // Image URLs come back through the same @NonNull String path as the display texts. The
        // facade does not check that the value is a well-formed URL.
        return this.delegate.getSmartHelpImageUrl();
    }

    @Override
    public @NonNull String getSmartPlaySubtitle() {
        return this.delegate.getSmartPlaySubtitle();
    }

    @Override
    public @NonNull String getSmartPlayOnTvText() {
        return this.delegate.getSmartPlayOnTvText();
    }

    @Override
    public @NonNull String getSmartPlayConnectingText() {
        return this.delegate.getSmartPlayConnectingText();
    }

    @Override
    public @NonNull String getSmartPlayConnectedText() {
        return this.delegate.getSmartPlayConnectedText();
    }

    @Override
    public @NonNull String getSmartPlayFailedText() {
        return this.delegate.getSmartPlayFailedText();
    }

    @Override
    public @NonNull String getSmartPlayRetryText() {
        return this.delegate.getSmartPlayRetryText();
    }

    @Override
    public @NonNull String getDeviceListTitle() {
        return this.delegate.getDeviceListTitle();
    }

    @Override
    public @NonNull String getDeviceListSubtitle() {
        return this.delegate.getDeviceListSubtitle();
    }

    @Override
    public @NonNull String getDeviceListEmptyText() {
        return this.delegate.getDeviceListEmptyText();
    }

    @Override
    public @NonNull String getDeviceListHelpText() {
        return this.delegate.getDeviceListHelpText();
    }

    @Override
    public @NonNull String getDeviceListPhoneOnlyText() {
        return this.delegate.getDeviceListPhoneOnlyText();
    }

    @Override
    public @NonNull String getPlayerCardTitle() {
        return this.delegate.getPlayerCardTitle();
    }

    @Override
    public @NonNull String getPlayerCardSubtitle() {
        return this.delegate.getPlayerCardSubtitle();
    }

    @Override
    public @NonNull String getPlayerCardStopText() {
        return this.delegate.getPlayerCardStopText();
    }

    @Override
    public @NonNull String getPlayerCardCaptionsText() {
        return this.delegate.getPlayerCardCaptionsText();
    }

    @Override
    public @NonNull String getPlayerCardAudioText() {
        return this.delegate.getPlayerCardAudioText();
    }

    @Override
    public @NonNull String getPlayerCardVolumeText() {
        return this.delegate.getPlayerCardVolumeText();
    }

    @Override
    public @NonNull String getPlayerCardLiveText() {
        return this.delegate.getPlayerCardLiveText();
    }

    @Override
    public @NonNull CharSequence getPairingMessage() {
        // Returned as CharSequence rather than String, so callers must not cast it to String.
        return this.delegate.getPairingMessage();
    }

    @Override
    public @NonNull String getPairingHelpText() {
        return this.delegate.getPairingHelpText();
    }

    @Override
    public @NonNull String getCastIntroductionImageUrl() {
        // Like getSmartHelpImageUrl, this value passes through unchanged. Any loading or
        // validation of the URL happens in the caller.
        return this.delegate.getCastIntroductionImageUrl();
    }

    @Override
    public @NonNull String getSignInCancelText() {
        return this.delegate.getSignInCancelText();
    }

    @Override
    public @NonNull String getSignInSuccessText() {
        return this.delegate.getSignInSuccessText();
    }

    @Override
    public @NonNull String getSignInFailedText() {
        return this.delegate.getSignInFailedText();
    }

    @Override
    public @NonNull String getCastIntroductionButtonText() {
        return this.delegate.getCastIntroductionButtonText();
    }

    @Override
    public @NonNull String getSmartHelpFooterText() {
        return this.delegate.getSmartHelpFooterText();
    }

    @Override
    public @NonNull String getSmartInstallButtonText() {
        return this.delegate.getSmartInstallButtonText();
    }

    @Override
    public @NonNull String getSyncPairingTitle() {
        return this.delegate.getSyncPairingTitle();
    }

    @Override
    public @NonNull String getSyncPairingSubtitle() {
        return this.delegate.getSyncPairingSubtitle();
    }

    @Override
    public @NonNull String getSyncPairingCodeHint() {
        return this.delegate.getSyncPairingCodeHint();
    }

    @Override
    public @NonNull String getSyncPairingButtonText() {
        return this.delegate.getSyncPairingButtonText();
    }

    @Override
    public @NonNull String getSyncPairingCancelText() {
        return this.delegate.getSyncPairingCancelText();
    }

    @Override
    public @NonNull String getSyncPairingErrorText() {
        return this.delegate.getSyncPairingErrorText();
    }

    @Override
    public String getPrimaryColor() {
        // Unlike the text getters, the colour getters are not marked @NonNull, so callers should
        // be prepared for null.
        return this.delegate.getPrimaryColor();
    }

    @Override
    public @NonNull String getInstallSubtitle() {
        return this.delegate.getInstallSubtitle();
    }
    @Override
    public @NonNull String getInstallButtonText() {
        return this.delegate.getInstallButtonText();
    }

    @Override
    public @NonNull String getSignInSubtitle() {
        return this.delegate.getSignInSubtitle();
    }

    @Override
    public @NonNull String getSignInButtonText() {
        return this.delegate.getSignInButtonText();
    }

    @Override
    public @NonNull String getSignInTitle() {
        return this.delegate.getSignInTitle();
    }

    @Override
    public @NonNull String getSmartInstallTitle() {
        return this.delegate.getSmartInstallTitle();
    }

    @Override
    public @NonNull String getInstallPendingText() {
        return this.delegate.getInstallPendingText();
    }

    @Override
    public @NonNull String getSmartPlayCancelText() {
        return this.delegate.getSmartPlayCancelText();
    }

    @Override
    public @NonNull String getSmartPlayTitle() {
        return this.delegate.getSmartPlayTitle();
    }

    @Override
    public @NonNull CharSequence getPairingInstructions() {
        // This is one of four CharSequence getters, together with getPairingMessage,
        // getSmartInstallMessage and getPairingFooter. Each returns whatever CharSequence object
        // the chain produced.
        return this.delegate.getPairingInstructions();
    }

    @Override
    public @NonNull String getSmartPlayOnPhoneText() {
        return this.delegate.getSmartPlayOnPhoneText();
    }

    @Override
    public @NonNull String getInstallTitle() {
        return this.delegate.getInstallTitle();
    }

    @Override
    public @NonNull String getPlayerCardDisconnectText() {
        return this.delegate.getPlayerCardDisconnectText();
    }

    @Override
    public @NonNull String getInstallSuccessText() {
        return this.delegate.getInstallSuccessText();
    }

    @Override
    public @NonNull String getInstallFailedText() {
        return this.delegate.getInstallFailedText();
    }

    @Override
    public String getBackgroundColor() {
        // The colour strings are returned as the chain gives them. Nothing here parses them,
        // checks their format or replaces a null.
        return this.delegate.getBackgroundColor();
    }

    @Override
    public String getSecondaryColor() {
        return this.delegate.getSecondaryColor();
    }

    @Override
    public String getAccentColor() {
        return this.delegate.getAccentColor();
    }

    @Override
    public @NonNull String getFontFamily() {
        // Unlike the colour getters just above, the font family is declared @NonNull, so callers
        // may use it without a null check as long as the chain keeps that promise.
        return this.delegate.getFontFamily();
    }

    @Override
    public @NonNull String getSyncPairingSuccessText() {
        return this.delegate.getSyncPairingSuccessText();
    }

    @Override
    public @NonNull String getInstallReminderText() {
        return this.delegate.getInstallReminderText();
    }

    @Override
    public @NonNull String getText(String param) { return this.delegate.getText(param); }

    @Override
    public @NonNull CharSequence getSmartInstallMessage() {
        return this.delegate.getSmartInstallMessage();
    }

    @Override
    public @NonNull CharSequence getPairingFooter() {
        return this.delegate.getPairingFooter();
    }

    // JSON

    @Override
    public @NonNull JSONObject getCardStyle(String paramName) {

        // Unlike getComponentConfig and getDeviceConfig, the chain's JSONObject is returned as is.
        // paramName is only forwarded and is not used again on the result.
        return this.delegate.getCardStyle(paramName);
    }

    @Override
    public JSONObject getComponentConfig(String component) {

        // Reads the entry named after the component inside the delegate's result. A missing or
        // non-object entry yields a new empty object.
        final JSONObject readThrough = this.delegate.getComponentConfig(component);
        // The component string is used twice, first to ask the chain and then as the argument to
        // JSONReadHelper.readJSONObject on the chain's result. The fallback new JSONObject() is
        // built on every call, even when it is not used. The cast requires the helper's value to
        // be a JSONObject; any other type would throw ClassCastException here. The return type
        // carries no @NonNull annotation, unlike getCardStyle.
        return (JSONObject) JSONReadHelper.readJSONObject(readThrough, component).getValueOrDefault(new JSONObject());
    }

    @Override
    public JSONObject getDeviceConfig(String component) {

        // Same lookup as getComponentConfig, keyed by device. AppInstallStep reads the "enable"
        // flag from the result of this method.
        final JSONObject readThrough = this.delegate.getDeviceConfig(component);
        // Follows the same pattern as getComponentConfig but starts from the chain's
        // getDeviceConfig. The same string is passed to the chain and to the helper, and the same
        // cast and per-call fallback object apply.
        return (JSONObject) JSONReadHelper.readJSONObject(readThrough, component).getValueOrDefault(new JSONObject());

    }

    // Config Management

    @VisibleForTesting
    public void initForTesting(@NonNull ConfigManager configManager,
                               @NonNull LayoutsConfig cardsConfig,
                               @NonNull Context context) {
        // Replaces the delegate built at construction, so the singleton can be pointed at test
        // configuration after it already exists.
        this.delegate = this.buildDelegate(configManager, cardsConfig, context);
    }
}
