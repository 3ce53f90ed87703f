/*
 * Reads the UI settings out of a parsed JSON object and gives them to callers in two shapes. The
 * first shape is plain booleans and ints read straight from the top object, each paired with a
 * presence check. The second is a tree of small wrappers over the "flow" and "card" sub-objects
 * whose leaf getters return ConfigValue results. A caller walks the tree as getUIFlowConfig() or
 * getUICardConfig(), then the getter for one flow or card, then a leaf getter. Each step builds a
 * new wrapper on every call and nothing is cached, so no call order is needed. Because every
 * wrapper swaps a null object for an empty one, a missing branch along the chain still leaves an
 * object to read from.
 */
package tv.belsario.config.api.ui;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigValue;
import tv.belsario.config.controller.JSONReadHelper;

/**
 * The UI settings of the config document (its "ui" object), in two forms. The flat settings are
 * keys of "ui" itself, read with hasX()/X(). The tree holds "flow" (how each workflow behaves) and
 * "card" (each card's layout and texts): one object per flow or card, e.g. "flow.castIcon",
 * "card.smartInstall", whose keys are the getters' names without "get", with a lowercase first
 * letter ("card.castBar.connectedTitle"). Every leaf is a ConfigValue, empty when not set.
 */
public class UIConfig {

    /**
     * Never null after construction, so every flat getter below can call has/opt methods without a
     * null check.
     */
    private final JSONObject json;

    /**
     * A null argument, such as an absent "ui" key, gives an empty object: every has method then
     * answers false, every boolean getter false and the int getter 0.
     */
    public UIConfig(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /**
     * The presence check is keyed on the same "shouldShowFirstTimeUserHelpCard" key as the getter
     * below, even though the method name drops "Card". The getter alone cannot tell an explicit
     * false from an absent key, since optBoolean gives false for both. Callers that have their own
     * default should test this first.
     */
    public boolean hasShouldShowFirstTimeUserHelp() {
        return json.has("shouldShowFirstTimeUserHelpCard");
    }

    /**
     * optBoolean gives false when the key is missing or its value is not a boolean, such as a
     * number. For example, {"shouldShowFirstTimeUserHelpCard": 1} reads as false.
     */
    public boolean shouldShowFirstTimeUserHelpCard() {
        return json.optBoolean("shouldShowFirstTimeUserHelpCard");
    }

    /**
     * This pairing holds for each flat boolean setting: the has method uses has() on the same key,
     * and the getter uses optBoolean with its silent false.
     */
    public boolean hasShouldShowTroubleshootingCards() {
        return json.has("shouldShowTroubleshootingCards");
    }

    public boolean shouldShowTroubleshootingCards() {
        return json.optBoolean("shouldShowTroubleshootingCards");
    }

    public boolean hasShouldShowDeviceSelectionCardOnDeepLink() {
        return json.has("shouldShowDeviceSelectionCardOnDeepLink");
    }

    public boolean shouldShowDeviceSelectionCardOnDeepLink() {
        return json.optBoolean("shouldShowDeviceSelectionCardOnDeepLink");
    }

    public boolean hasShouldShowDeviceSelectionCardOnSmartNotification() {
        return json.has("shouldShowDeviceSelectionCardOnSmartNotification");
    }

    public boolean shouldShowDeviceSelectionCardOnSmartNotification() {
        return json.optBoolean("shouldShowDeviceSelectionCardOnSmartNotification");
    }

    public boolean hasShouldShowSwitchVideoCard() {
        return json.has("shouldShowSwitchVideoCard");
    }

    public boolean shouldShowSwitchVideoCard() {
        return json.optBoolean("shouldShowSwitchVideoCard");
    }

    public boolean hasShouldPlayOnPhoneOnDisconnect() {
        return json.has("shouldPlayOnPhoneOnDisconnect");
    }

    public boolean shouldPlayOnPhoneOnDisconnect() {
        return json.optBoolean("shouldPlayOnPhoneOnDisconnect");
    }

    public boolean hasShouldPersistSmartPlayAcrossSessions() {
        return json.has("shouldPersistSmartPlayAcrossSessions");
    }

    public boolean shouldPersistSmartPlayAcrossSessions() {
        return json.optBoolean("shouldPersistSmartPlayAcrossSessions");
    }

    public boolean hasShouldRepeatSmartPlayUntilUserSelectsDevice() {
        return json.has("shouldRepeatSmartPlayUntilUserSelectsDevice");
    }

    public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() {
        return json.optBoolean("shouldRepeatSmartPlayUntilUserSelectsDevice");
    }

    public boolean hasShouldSmartPlayInvokePlayOnLocalDevice() {
        return json.has("shouldSmartPlayInvokePlayOnLocalDevice");
    }

    public boolean shouldSmartPlayInvokePlayOnLocalDevice() {
        return json.optBoolean("shouldSmartPlayInvokePlayOnLocalDevice");
    }

    public boolean hasShouldSyncReconnect() {
        return json.has("shouldSyncReconnect");
    }

    public boolean shouldSyncReconnect() {
        return json.optBoolean("shouldSyncReconnect");
    }

    /**
     * Without this check, a missing frequency and an explicit 0 both come back as 0 from the
     * getter below.
     */
    public boolean hasSmartPlayCardFrequency() {
        return json.has("smartPlayCardFrequency");
    }

    /**
     * optInt returns 0 when the key is absent or the value is not numeric. A fractional number is
     * cut down by intValue, so 2.9 reads as 2. No range is checked here, so negative values pass
     * through.
     */
    public int getSmartPlayCardFrequency() {
        return json.optInt("smartPlayCardFrequency");
    }

    /**
     * The "flow" object becomes a new UIFlowConfig on each call. When "flow" is missing or not an
     * object, optJSONObject gives null and the wrapper reads from an empty object instead.
     */
    public UIFlowConfig getUIFlowConfig() {
        return new UIFlowConfig(json.optJSONObject("flow"));
    }

    /**
     * Works like getUIFlowConfig, but for the "card" object.
     */
    public UICardConfig getUICardConfig() {
        return new UICardConfig(json.optJSONObject("card"));
    }

    /** One object of the settings; an absent one reads as empty. */
    public static class Section {
        /**
         * Protected so that subclasses can read keys the helper methods do not cover, as
         * GuidedAppInstallFlowConfig does with has(). It is never null.
         */
        protected final JSONObject json;

        /**
         * Package-private, like every subclass constructor, so only code in this package builds
         * these wrappers. Elsewhere they come from the UIConfig getters.
         */
        Section(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
        }

        /**
         * May return null when the key is absent or not an object. The wrapper constructors turn
         * that null into an empty object, but GuidedAppInstallCardConfig hands it straight to
         * JSONReadHelper.
         */
        protected JSONObject section(String key) {
            return json.optJSONObject(key);
        }

        /**
         * All four typed readers hand the typed lookup to JSONReadHelper. The class argument sets
         * the element type of the returned ConfigValue.
         */
        protected ConfigValue<Boolean> bool(String key) {
            return JSONReadHelper.read(json, key, Boolean.class);
        }

        /**
         * Used for the counts, gaps and wait times in the flow wrappers. Any conversion of
         * non-integer values is left to JSONReadHelper.
         */
        protected ConfigValue<Integer> integer(String key) {
            return JSONReadHelper.read(json, key, Integer.class);
        }

        /**
         * Most card leaves are strings read through this, from layout types to titles and button
         * labels.
         */
        protected ConfigValue<String> string(String key) {
            return JSONReadHelper.read(json, key, String.class);
        }

        /**
         * Returns a JSON sub-object as a single leaf rather than as another wrapper, so callers
         * read its inner keys themselves.
         */
        protected ConfigValue<JSONObject> object(String key) {
            return JSONReadHelper.read(json, key, JSONObject.class);
        }
    }

    /**
     * Holds the "flow" object. Each getter wraps one named child object, and a child that is
     * missing or not an object becomes an empty wrapper.
     */
    public static class UIFlowConfig extends Section {
        UIFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * Calling this twice gives two distinct wrappers over the same child, so comparing them by
         * identity tells nothing.
         */
        public CastIconFlowConfig getCastIconFlowConfig() {
            return new CastIconFlowConfig(section("castIcon"));
        }

        public SmartHelpFlowConfig getSmartHelpFlowConfig() {
            return new SmartHelpFlowConfig(section("smartHelp"));
        }

        public CastIntroductionFlowConfig getCastIntroductionFlowConfig() {
            return new CastIntroductionFlowConfig(section("castIntroduction"));
        }

        public SmartInstallFlowConfig getSmartInstallFlowConfig() {
            return new SmartInstallFlowConfig(section("smartInstall"));
        }

        public GuidedAppInstallFlowConfig getGuidedAppInstallFlowConfig() {
            return new GuidedAppInstallFlowConfig(section("guidedAppInstall"));
        }

        public SmartPlayFlowConfig getSmartPlayFlowConfig() {
            return new SmartPlayFlowConfig(section("smartPlay"));
        }

        public DeepLinkFlowConfig getDeepLinkFlowConfig() {
            return new DeepLinkFlowConfig(section("deepLink"));
        }

        public DisconnectFlowConfig getDisconnectFlowConfig() {
            return new DisconnectFlowConfig(section("disconnect"));
        }

        public MiniCastControllerFlowConfig getMiniCastControllerFlowConfig() {
            return new MiniCastControllerFlowConfig(section("miniCastController"));
        }

        public SwitchVideoFlowConfig getSwitchVideoFlowConfig() {
            return new SwitchVideoFlowConfig(section("switchVideo"));
        }

        public SmartNotificationFlowConfig getSmartNotificationFlowConfig() {
            return new SmartNotificationFlowConfig(section("smartNotification"));
        }

        public HelpFlowConfig getHelpFlowConfig() {
            return new HelpFlowConfig(section("help"));
        }

        public AutomaticDeviceSelectionFlowConfig getAutomaticDeviceSelectionFlowConfig() {
            return new AutomaticDeviceSelectionFlowConfig(section("automaticDeviceSelection"));
        }

        public CastBarFlowConfig getCastBarFlowConfig() {
            return new CastBarFlowConfig(section("castBar"));
        }
    }

    /**
     * Holds the "card" object. Several child names, such as "castIntroduction", "smartInstall",
     * "castIcon", "miniCastController" and "castBar", match flow names but are read from the
     * separate "card" branch.
     */
    public static class UICardConfig extends Section {
        UICardConfig(JSONObject json) {
            super(json);
        }

        /**
         * Reads card.castIntroduction, which is a different object from flow.castIntroduction, so
         * a key set under one is not seen by the other.
         */
        public CastIntroductionCardConfig getCastIntroductionCardConfig() {
            return new CastIntroductionCardConfig(section("castIntroduction"));
        }

        public SmartInstallCardConfig getSmartInstallCardConfig() {
            return new SmartInstallCardConfig(section("smartInstall"));
        }

        public CastIconCardConfig getCastIconCardConfig() {
            return new CastIconCardConfig(section("castIcon"));
        }

        public FindingCardConfig getFindingCardConfig() {
            return new FindingCardConfig(section("finding"));
        }

        public SmartPlayCardConfig getSmartPlayCardConfig() {
            return new SmartPlayCardConfig(section("smartPlay"));
        }

        public DeviceStatusCardConfig getDeviceStatusCardConfig() {
            return new DeviceStatusCardConfig(section("deviceStatus"));
        }

        public PairingCardConfig getPairingCardConfig() {
            return new PairingCardConfig(section("pairing"));
        }

        public AppInstallCardConfig getAppInstallCardConfig() {
            return new AppInstallCardConfig(section("appInstall"));
        }

        public ManualAppInstallCardConfig getManualAppInstallCardConfig() {
            return new ManualAppInstallCardConfig(section("manualAppInstall"));
        }

        public GuidedAppInstallCardConfig getGuidedAppInstallCardConfig() {
            return new GuidedAppInstallCardConfig(section("guidedAppInstall"));
        }

        public PlayerCardConfig getPlayerCardConfig() {
            return new PlayerCardConfig(section("player"));
        }

        public MiniCastControllerCardConfig getMiniCastControllerCardConfig() {
            return new MiniCastControllerCardConfig(section("miniCastController"));
        }

        public CastBarCardConfig getCastBarCardConfig() {
            return new CastBarCardConfig(section("castBar"));
        }
    }

    /**
     * Leaves of flow.castIcon, all booleans read through bool().
     */
    public static class CastIconFlowConfig extends Section {
        CastIconFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * Returns a ConfigValue even when "enable" is absent, so callers test getValue() for null
         * or use getValueOrDefault. They should not compare the ConfigValue itself to null.
         */
        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        public ConfigValue<Boolean> fastCast() {
            return bool("fastCast");
        }

        public ConfigValue<Boolean> shouldShowOnNoAvailableDevices() {
            return bool("shouldShowOnNoAvailableDevices");
        }

        public ConfigValue<Boolean> shouldShowHelp() {
            return bool("shouldShowHelp");
        }

        public ConfigValue<Boolean> shouldShowHelpOnAvailableDevices() {
            return bool("shouldShowHelpOnAvailableDevices");
        }
    }

    public static class SmartHelpFlowConfig extends Section {
        SmartHelpFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * The whole number stored under "minimumGapInHours", with no unit conversion done here.
         */
        public ConfigValue<Integer> getMinimumGapInHours() {
            return integer("minimumGapInHours");
        }

        public ConfigValue<Boolean> getResetSmartPlay() {
            return bool("resetSmartPlay");
        }
    }

    public static class CastIntroductionFlowConfig extends Section {
        CastIntroductionFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        /**
         * Read from "minimumGapInDays". SmartInstallFlowConfig reads a key of the same name under
         * its own child object.
         */
        public ConfigValue<Integer> getMinimumGapInDays() {
            return integer("minimumGapInDays");
        }
    }

    public static class SmartInstallFlowConfig extends Section {
        SmartInstallFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        public ConfigValue<Integer> getMinimumGapInDays() {
            return integer("minimumGapInDays");
        }

        public ConfigValue<Boolean> getIncludeUnpairedDevices() {
            return bool("includeUnpairedDevices");
        }

        /**
         * Returns the "guided" sub-object as one leaf. GuidedAppInstallFlowConfig falls back to
         * this same key name within its own section.
         */
        public ConfigValue<JSONObject> getGuided() {
            return object("guided");
        }

        public ConfigValue<Boolean> showAllUninstalled() {
            return bool("showAllUninstalled");
        }
    }

    public static class GuidedAppInstallFlowConfig extends Section {
        GuidedAppInstallFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * Picks the key by presence alone, so it holds for a section of "flow.guidedAppInstall".
         */
        public ConfigValue<JSONObject> getGuidedAppInstall() {
            // With {"guided": {...}} only, "guided" is read. With both keys, "guidedAppInstall"
            // wins, even when its value is not an object, since has() does not look at the type.
            return object(json.has("guidedAppInstall") ? "guidedAppInstall" : "guided");
        }
    }

    public static class SmartPlayFlowConfig extends Section {
        SmartPlayFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> enable() {
            return bool("enable");
        }

        /**
         * Also exists as the flat "smartPlayCardFrequency" read by
         * UIConfig.getSmartPlayCardFrequency. Both read the same key name, but one reads it from
         * "ui" and the other from flow.smartPlay, so they can differ.
         */
        public ConfigValue<Integer> getSmartPlayCardFrequency() {
            return integer("smartPlayCardFrequency");
        }

        /**
         * Its key "persistSmartPlayCountAcrossSessions" differs from the flat
         * "shouldPersistSmartPlayAcrossSessions". Each is read only under its own name.
         */
        public ConfigValue<Boolean> persistSmartPlayCountAcrossSessions() {
            return bool("persistSmartPlayCountAcrossSessions");
        }

        public ConfigValue<Boolean> repeatUntilUserSelectsDevice() {
            return bool("repeatUntilUserSelectsDevice");
        }

        public ConfigValue<Boolean> invokePlayOnLocalDevice() {
            return bool("invokePlayOnLocalDevice");
        }
    }

    public static class DeepLinkFlowConfig extends Section {
        DeepLinkFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> showDeviceSelection() {
            return bool("showDeviceSelection");
        }
    }

    public static class DisconnectFlowConfig extends Section {
        DisconnectFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> playOnPhone() {
            return bool("playOnPhone");
        }
    }

    public static class MiniCastControllerFlowConfig extends Section {
        MiniCastControllerFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> enableMiniPlayer() {
            return bool("enableMiniPlayer");
        }

        public ConfigValue<Boolean> enableMiniDeviceSelection() {
            return bool("enableMiniDeviceSelection");
        }
    }

    public static class SwitchVideoFlowConfig extends Section {
        SwitchVideoFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> showOnSmartPlay() {
            return bool("showOnSmartPlay");
        }
    }

    public static class SmartNotificationFlowConfig extends Section {
        SmartNotificationFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> showDeviceSelection() {
            return bool("showDeviceSelection");
        }
    }

    public static class HelpFlowConfig extends Section {
        HelpFlowConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<Boolean> showFirstTimeOnCastIcon() {
            return bool("showFirstTimeOnCastIcon");
        }
    }

    public static class AutomaticDeviceSelectionFlowConfig extends Section {
        AutomaticDeviceSelectionFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * A count of seconds as stored. Any wait timing is left to the callers.
         */
        public ConfigValue<Integer> getMinimumWaitTimeInSecondsSinceDiscoveryStarted() {
            return integer("minimumWaitTimeInSecondsSinceDiscoveryStarted");
        }
    }

    public static class CastBarFlowConfig extends Section {
        CastBarFlowConfig(JSONObject json) {
            super(json);
        }

        /**
         * The six leaves of flow.castBar are independent booleans. This wrapper does not combine
         * or check them against each other.
         */
        public ConfigValue<Boolean> getShowOnlyNonChromeCastDevices() {
            return bool("showOnlyNonChromeCastDevices");
        }

        public ConfigValue<Boolean> getNoDeviceAvailableStateVisibility() {
            return bool("noDeviceAvailableStateVisibility");
        }

        public ConfigValue<Boolean> getNotConnectedStateVisibility() {
            return bool("notConnectedStateVisibility");
        }

        public ConfigValue<Boolean> getConnectedStateVisibility() {
            return bool("connectedStateVisibility");
        }

        public ConfigValue<Boolean> getConnectingStateVisibility() {
            return bool("connectingStateVisibility");
        }

        public ConfigValue<Boolean> getPlayingStateVisibility() {
            return bool("playingStateVisibility");
        }
    }

    public static class CastIntroductionCardConfig extends Section {
        CastIntroductionCardConfig(JSONObject json) {
            super(json);
        }

        /**
         * Leaves of card.castIntroduction, all strings read through string().
         */
        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getSubtitle() {
            return string("subtitle");
        }

        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }
    }

    public static class SmartInstallCardConfig extends Section {
        SmartInstallCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getSubtitle() {
            return string("subtitle");
        }

        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }

        public ConfigValue<String> getGuidedTitle() {
            return string("guidedTitle");
        }

        public ConfigValue<String> getGuidedSubtitle() {
            return string("guidedSubtitle");
        }

        public ConfigValue<String> getGuidedConfirmActionLabel() {
            return string("guidedConfirmActionLabel");
        }

        public ConfigValue<String> getMultiDeviceTitle() {
            return string("multiDeviceTitle");
        }

        public ConfigValue<String> getMultiDeviceSubtitle() {
            return string("multiDeviceSubtitle");
        }
    }

    public static class CastIconCardConfig extends Section {
        CastIconCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        public ConfigValue<String> getTextLine() {
            return string("textLine");
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getNoDevicesTitle() {
            return string("noDevicesTitle");
        }

        public ConfigValue<String> getNoDevicesSubTitle() {
            return string("noDevicesSubTitle");
        }

        public ConfigValue<String> getHelpTitle() {
            return string("helpTitle");
        }

        /**
         * The key is spelled "helpURL" with capital letters. A document key written "helpUrl"
         * would not be found.
         */
        public ConfigValue<String> getHelpURL() {
            return string("helpURL");
        }
    }

    public static class FindingCardConfig extends Section {
        FindingCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        public ConfigValue<String> getCardFindingDeviceTitle() {
            return string("cardFindingDeviceTitle");
        }

        public ConfigValue<String> getCardFindingDeviceSubtitle() {
            return string("cardFindingDeviceSubtitle");
        }

        public ConfigValue<String> getCardFindingDeviceConfirmActionLabel() {
            return string("cardFindingDeviceConfirmActionLabel");
        }

        public ConfigValue<String> getSingleDevice() {
            return string("singleDevice");
        }

        public ConfigValue<String> getMultipleDevice() {
            return string("multipleDevice");
        }
    }

    public static class SmartPlayCardConfig extends Section {
        SmartPlayCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getSubTitle() {
            return string("subTitle");
        }

        public ConfigValue<String> getNotificationTitle() {
            return string("notificationTitle");
        }

        public ConfigValue<String> getNotificationSubTitle() {
            return string("notificationSubTitle");
        }
    }

    public static class DeviceStatusCardConfig extends Section {
        DeviceStatusCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getSelectedText() {
            return string("selectedText");
        }

        public ConfigValue<String> getPoweringOnText() {
            return string("poweringOnText");
        }

        public ConfigValue<String> getPairingText() {
            return string("pairingText");
        }

        public ConfigValue<String> getInstallingText() {
            return string("installingText");
        }

        public ConfigValue<String> getLaunchingText() {
            return string("launchingText");
        }

        public ConfigValue<String> getConnectingText() {
            return string("connectingText");
        }

        public ConfigValue<String> getConnectedText() {
            return string("connectedText");
        }

        public ConfigValue<String> getNotConnectedText() {
            return string("notConnectedText");
        }

        public ConfigValue<String> getCancelButtonText() {
            return string("cancelButtonText");
        }

        /**
         * The method name has an extra "n", but it reads the key "disconnectButtonText".
         */
        public ConfigValue<String> getnDisconnectButtonText() {
            return string("disconnectButtonText");
        }
    }

    public static class PairingCardConfig extends Section {
        PairingCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getLayoutType() {
            return string("layoutType");
        }
    }

    public static class AppInstallCardConfig extends Section {
        AppInstallCardConfig(JSONObject json) {
            super(json);
        }

        /**
         * This card names its layout key "cardAppInstallLayout", not "layoutType" as the other
         * cards do.
         */
        public ConfigValue<String> getCardAppInstallLayout() {
            return string("cardAppInstallLayout");
        }

        public ConfigValue<String> getPromptTitle() {
            return string("promptTitle");
        }

        public ConfigValue<String> getPromptSubtitle() {
            return string("promptSubtitle");
        }

        public ConfigValue<String> getPromptConfirmActionLabel() {
            return string("promptConfirmActionLabel");
        }

        public ConfigValue<String> getLaunchAppStoreTitle() {
            return string("launchAppStoreTitle");
        }

        public ConfigValue<String> getConfirmationTitle() {
            return string("confirmationTitle");
        }

        public ConfigValue<String> getConfirmationKeypadTitle() {
            return string("confirmationKeypadTitle");
        }

        public ConfigValue<String> getWaitingTitle() {
            return string("waitingTitle");
        }

        public ConfigValue<String> getInstallNotStartedText() {
            return string("installNotStartedText");
        }

        public ConfigValue<String> getRetryActionLabel() {
            return string("retryActionLabel");
        }

        public ConfigValue<String> getSuccessTitle() {
            return string("successTitle");
        }

        public ConfigValue<String> getFailureTitle() {
            return string("failureTitle");
        }

        public ConfigValue<String> getFailureSubTitle() {
            return string("failureSubTitle");
        }

        public ConfigValue<String> getFailureConfirmActionLabel() {
            return string("failureConfirmActionLabel");
        }
    }

    public static class ManualAppInstallCardConfig extends Section {
        ManualAppInstallCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }
    }

    public static class GuidedAppInstallCardConfig extends Section {
        GuidedAppInstallCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getTitle() {
            return string("title");
        }

        public ConfigValue<String> getConfirmActionLabel() {
            return string("confirmActionLabel");
        }

        /** The value for that device type (its config name) in the "remoteImageUrl" object. */
        public ConfigValue<String> getRemoteImageUrl(String deviceName) {
            // The lookup is two-level: "remoteImageUrl" is fetched as an object, then its key is
            // the device name. With {"remoteImageUrl": {"x": "u"}}, asking for "x" gives "u". When
            // "remoteImageUrl" is missing, section() gives null and that null goes to
            // JSONReadHelper.
            return JSONReadHelper.read(section("remoteImageUrl"), deviceName, String.class);
        }

        /** The value for that device type (its config name) in the "instructions" object. */
        public ConfigValue<JSONObject> getInstructions(String deviceName) {
            // The same two-level lookup under "instructions", but each device's entry is returned
            // as a whole JSON object.
            return JSONReadHelper.read(section("instructions"), deviceName, JSONObject.class);
        }
    }

    public static class PlayerCardConfig extends Section {
        PlayerCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getCardPlayerLayout() {
            return string("cardPlayerLayout");
        }
    }

    public static class MiniCastControllerCardConfig extends Section {
        MiniCastControllerCardConfig(JSONObject json) {
            super(json);
        }

        /**
         * The same key name is read separately under card.castBar by
         * CastBarCardConfig.showProgressBarAtTop, and the two are not linked.
         */
        public ConfigValue<Boolean> showProgressBarAtTop() {
            return bool("showProgressBarAtTop");
        }
    }

    public static class CastBarCardConfig extends Section {
        CastBarCardConfig(JSONObject json) {
            super(json);
        }

        public ConfigValue<String> getNoDeviceAvailableTitle() {
            return string("noDeviceAvailableTitle");
        }

        public ConfigValue<String> getNoDeviceAvailableSubTitle() {
            return string("noDeviceAvailableSubTitle");
        }

        public ConfigValue<String> getNotConnectedSingleDeviceTitle() {
            return string("notConnectedSingleDeviceTitle");
        }

        public ConfigValue<String> getNotConnectedSingleDeviceSubTitle() {
            return string("notConnectedSingleDeviceSubTitle");
        }

        public ConfigValue<String> getNotConnectedMultipleDeviceTitle() {
            return string("notConnectedMultipleDeviceTitle");
        }

        public ConfigValue<String> getNotConnectedMultipleDeviceSubTitle() {
            return string("notConnectedMultipleDeviceSubTitle");
        }

        public ConfigValue<String> getConnectedTitle() {
            return string("connectedTitle");
        }

        public ConfigValue<String> getConnectedSubTitle() {
            return string("connectedSubTitle");
        }

        public ConfigValue<String> getConnectingTitle() {
            return string("connectingTitle");
        }

        public ConfigValue<String> getConnectingSubTitle() {
            return string("connectingSubTitle");
        }

        public ConfigValue<String> getPlayingTitle() {
            return string("playingTitle");
        }

        public ConfigValue<String> getPlayingSubTitle() {
            return string("playingSubTitle");
        }

        /**
         * The two boolean leaves of card.castBar sit beside its string titles and are read through
         * bool() from the same object.
         */
        public ConfigValue<Boolean> disablePlayPauseButtonForLiveContent() {
            return bool("disablePlayPauseButtonForLiveContent");
        }

        public ConfigValue<Boolean> showProgressBarAtTop() {
            return bool("showProgressBarAtTop");
        }

        /**
         * Read as a free-form string. Its allowed values are not checked here.
         */
        public ConfigValue<String> getPlayActionButtonTypeForLiveContent() {
            return string("playActionButtonTypeForLiveContent");
        }
    }
}
