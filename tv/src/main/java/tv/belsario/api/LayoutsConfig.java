package tv.belsario.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The host's choice of the library's workflows and card layouts. BelsarioUi starts from
 * getDefaultLayoutForBelsarioFutura(), and BelsarioUi.updateConfig takes another. The cloud
 * config's UI settings take precedence where they are set (LayoutsConfigWrapper, the UI config
 * sources).
 */
public class LayoutsConfig {

    /** CLASSIC runs the V1 workflow managers, CHROMECAST the V2 ones. */
    public enum WorkflowType {
        CLASSIC,
        CHROMECAST
    }

    /** How a Chromecast is kept in sync: Cast media only, Cast with the custom channel, both, or the sync service only. */
    public enum ChromecastSyncType {
        GOOGLECAST,
        GOOGLECAST_CUSTOM_CHANNEL,
        HYBRID,
        SYNC;

        /** The sync type of that config name (e.g. "hybrid"); IllegalArgumentException for another. */
        public static ChromecastSyncType ofType(String type) {
            return valueOf(type.toUpperCase(Locale.US));
        }
    }

    /** A card over the host's screen (OVERLAY) or filling it (INTERSTITIAL). */
    public enum CardLayout {
        OVERLAY,
        INTERSTITIAL;

        /** The layout of that config name (e.g. "overlay"); IllegalArgumentException for another. */
        public static CardLayout ofType(String type) {
            return valueOf(type.toUpperCase(Locale.US));
        }
    }

    /** The look of a card: the styleable (themed) card or the classic one. */
    public enum CardType {
        CLASSIC,
        STYLEABLE
    }

    /** The sync channel of a Fire TV: its addresses (the default) or its device id. */
    public enum FireTVChannelType {
        IP_ADDRESS,
        DEVICE_ID
    }

    private WorkflowType mWorkflowType = WorkflowType.CHROMECAST;
    private ChromecastSyncType mChromecastSyncType = ChromecastSyncType.HYBRID;
    private FireTVChannelType mFireTVChannelType = FireTVChannelType.IP_ADDRESS;
    private CardType mFirstTimeHelpCardType = CardType.STYLEABLE;
    private CardType mSwitchVideoCardType = CardType.STYLEABLE;
    private final Map<String, String> mPlayerCardConfiguration = new HashMap<>();
    private boolean mShowFirstTimeUserHelpCard = true;
    private boolean mShowTroubleshootingCards = true;
    private boolean mShowDeviceSelectionCardOnDeepLink = true;
    private boolean mShowDeviceSelectionCardOnSmartNotification = true;
    private boolean mShowSwitchVideoCard = true;
    private boolean mPlayOnPhoneOnDisconnect = true;
    private boolean mPersistSmartPlayAcrossSessions = false;
    private boolean mRepeatSmartPlayUntilUserSelectsDevice = false;
    private boolean mSmartPlayInvokePlayOnLocalDevice = true;
    private boolean mSyncReconnect = true;
    private int mSmartPlayCardFrequency = 1;

    /** The built-in layouts: the V2 (CHROMECAST) workflows with the styleable cards. */
    public static LayoutsConfig getDefaultLayoutForBelsarioFutura() {
        return new LayoutsConfig();
    }

    public WorkflowType getWorkflowType() {
        return mWorkflowType;
    }

    public LayoutsConfig setWorkflowType(WorkflowType workflowType) {
        mWorkflowType = workflowType;
        return this;
    }

    public ChromecastSyncType getChromecastSyncType() {
        return mChromecastSyncType;
    }

    public LayoutsConfig setChromecastSyncType(ChromecastSyncType chromecastSyncType) {
        mChromecastSyncType = chromecastSyncType;
        return this;
    }

    public FireTVChannelType getFireTVChannelType() {
        return mFireTVChannelType;
    }

    public LayoutsConfig setFireTVChannelType(FireTVChannelType fireTVChannelType) {
        mFireTVChannelType = fireTVChannelType;
        return this;
    }

    public CardType getFirstTimeHelpCardType() {
        return mFirstTimeHelpCardType;
    }

    public LayoutsConfig setFirstTimeHelpCardType(CardType cardType) {
        mFirstTimeHelpCardType = cardType;
        return this;
    }

    public CardType getSwitchVideoCardType() {
        return mSwitchVideoCardType;
    }

    public LayoutsConfig setSwitchVideoCardType(CardType cardType) {
        mSwitchVideoCardType = cardType;
        return this;
    }

    /**
     * A player card setting for live or on-demand videos: "firstPlayerCard" and "secondPlayerCard"
     * ("unextended" for the small card), "shouldSuppressPlayerCard" and
     * "shouldShowPlayerCardForNewVideo" ("yes"). Empty when not set.
     */
    public String getPlayerCardConfiguration(String key, boolean isLive) {
        String value = mPlayerCardConfiguration.get(playerCardKey(key, isLive));
        return value != null ? value : "";
    }

    public LayoutsConfig setPlayerCardConfiguration(String key, boolean isLive, String value) {
        mPlayerCardConfiguration.put(playerCardKey(key, isLive), value);
        return this;
    }

    private static String playerCardKey(String key, boolean isLive) {
        return key + (isLive ? ".live" : ".vod");
    }

    public boolean shouldShowFirstTimeUserHelpCard() {
        return mShowFirstTimeUserHelpCard;
    }

    public LayoutsConfig setShowFirstTimeUserHelpCard(boolean show) {
        mShowFirstTimeUserHelpCard = show;
        return this;
    }

    public boolean shouldShowTroubleshootingCards() {
        return mShowTroubleshootingCards;
    }

    public LayoutsConfig setShowTroubleshootingCards(boolean show) {
        mShowTroubleshootingCards = show;
        return this;
    }

    public boolean shouldShowDeviceSelectionCardOnDeepLink() {
        return mShowDeviceSelectionCardOnDeepLink;
    }

    public LayoutsConfig setShowDeviceSelectionCardOnDeepLink(boolean show) {
        mShowDeviceSelectionCardOnDeepLink = show;
        return this;
    }

    public boolean shouldShowDeviceSelectionCardOnSmartNotification() {
        return mShowDeviceSelectionCardOnSmartNotification;
    }

    public LayoutsConfig setShowDeviceSelectionCardOnSmartNotification(boolean show) {
        mShowDeviceSelectionCardOnSmartNotification = show;
        return this;
    }

    public boolean shouldShowSwitchVideoCard() {
        return mShowSwitchVideoCard;
    }

    public LayoutsConfig setShowSwitchVideoCard(boolean show) {
        mShowSwitchVideoCard = show;
        return this;
    }

    public boolean shouldPlayOnPhoneOnDisconnect() {
        return mPlayOnPhoneOnDisconnect;
    }

    public LayoutsConfig setPlayOnPhoneOnDisconnect(boolean playOnPhone) {
        mPlayOnPhoneOnDisconnect = playOnPhone;
        return this;
    }

    public boolean shouldPersistSmartPlayAcrossSessions() {
        return mPersistSmartPlayAcrossSessions;
    }

    public LayoutsConfig setPersistSmartPlayAcrossSessions(boolean persist) {
        mPersistSmartPlayAcrossSessions = persist;
        return this;
    }

    public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() {
        return mRepeatSmartPlayUntilUserSelectsDevice;
    }

    public LayoutsConfig setRepeatSmartPlayUntilUserSelectsDevice(boolean repeat) {
        mRepeatSmartPlayUntilUserSelectsDevice = repeat;
        return this;
    }

    public boolean shouldSmartPlayInvokePlayOnLocalDevice() {
        return mSmartPlayInvokePlayOnLocalDevice;
    }

    public LayoutsConfig setSmartPlayInvokePlayOnLocalDevice(boolean invoke) {
        mSmartPlayInvokePlayOnLocalDevice = invoke;
        return this;
    }

    public boolean shouldSyncReconnect() {
        return mSyncReconnect;
    }

    public LayoutsConfig setSyncReconnect(boolean reconnect) {
        mSyncReconnect = reconnect;
        return this;
    }

    /** How often smart play offers its device card (every n-th smart play). */
    public int getSmartPlayCardFrequency() {
        return mSmartPlayCardFrequency;
    }

    public LayoutsConfig setSmartPlayCardFrequency(int frequency) {
        mSmartPlayCardFrequency = frequency;
        return this;
    }
}
