/*
 * Each boolean or int getter fetches the cloud config afresh and uses the cloud value only when
 * that field's has-check reports it as set. Otherwise it reads the same-named setting from the
 * local config. The Chromecast sync type works differently: it reads the Chromecast device config
 * rather than UIConfig, and it also falls back when the stored sync method cannot be mapped to a
 * ChromecastSyncType. Because nothing is cached, a cloud config that arrives later takes effect on
 * the next call.
 */
package tv.belsario.ui;

import tv.belsario.api.LayoutsConfig;
import tv.belsario.config.api.ConfigDBException;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.ui.UIConfig;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * Resolves each layout setting from the cloud UIConfig when that field is set there. Otherwise it
 * falls back to the local LayoutsConfig held by BelsarioUi.
 */
public class LayoutsConfigWrapper {

  public static final String LOG_TAG = "LayoutsConfigWrapper";

  public static LayoutsConfigWrapper sInstance;

  public static final Object mLock = new Object();

  /**
   * Lazy creation guarded by mLock; the inner null check stops two threads that both saw null from
   * creating two instances.
   */
  public static LayoutsConfigWrapper getInstance() {
    if (sInstance == null) {
      synchronized (mLock) {
        if (sInstance == null) {
          sInstance = new LayoutsConfigWrapper();
        }
      }
    }
    return sInstance;
  }

  public boolean shouldShowFirstTimeUserHelpCard() {
    // getUIConfig can run up to three times here, querying ConfigManager each time. A null result,
    // or a cloud config whose field is unset, drops straight to the local setting.
    if (getUIConfig() != null && getUIConfig().hasShouldShowFirstTimeUserHelp()) {
      return getUIConfig().shouldShowFirstTimeUserHelpCard();
    }

    return BelsarioUi.getLayoutsConfig().shouldShowFirstTimeUserHelpCard();
  }

  public boolean shouldShowTroubleshootingCards() {
    if (getUIConfig() != null && getUIConfig().hasShouldShowTroubleshootingCards()) {
      return getUIConfig().shouldShowTroubleshootingCards();
    }

    return BelsarioUi.getLayoutsConfig().shouldShowTroubleshootingCards();
  }

  public boolean shouldShowDeviceSelectionCardOnDeepLink() {
    if (getUIConfig() != null && getUIConfig().hasShouldShowDeviceSelectionCardOnDeepLink()) {
      return getUIConfig().shouldShowDeviceSelectionCardOnDeepLink();
    }

    return BelsarioUi.getLayoutsConfig().shouldShowDeviceSelectionCardOnDeepLink();
  }

  public boolean shouldShowDeviceSelectionCardOnSmartNotification() {
    if (getUIConfig() != null && getUIConfig().hasShouldShowDeviceSelectionCardOnSmartNotification()) {
      return getUIConfig().shouldShowDeviceSelectionCardOnSmartNotification();
    }

    return BelsarioUi.getLayoutsConfig().shouldShowDeviceSelectionCardOnSmartNotification();
  }

  public boolean shouldShowSwitchVideoCard() {
    if (getUIConfig() != null && getUIConfig().hasShouldShowSwitchVideoCard()) {
      return getUIConfig().shouldShowSwitchVideoCard();
    }

    return BelsarioUi.getLayoutsConfig().shouldShowSwitchVideoCard();
  }

  public boolean shouldPlayOnPhoneOnDisconnect() {
    if (getUIConfig() != null && getUIConfig().hasShouldPlayOnPhoneOnDisconnect()) {
      return getUIConfig().shouldPlayOnPhoneOnDisconnect();
    }

    return BelsarioUi.getLayoutsConfig().shouldPlayOnPhoneOnDisconnect();
  }

  /**
   * The cloud value wins whenever hasSmartPlayCardFrequency is true, so a cloud frequency
   * explicitly set to 0 still overrides the local frequency.
   */
  public int getSmartPlayCardFrequency() {
    if (getUIConfig() != null && getUIConfig().hasSmartPlayCardFrequency()) {
      return getUIConfig().getSmartPlayCardFrequency();
    }

    return BelsarioUi.getLayoutsConfig().getSmartPlayCardFrequency();
  }

  public boolean shouldPersistSmartPlayAcrossSessions() {
    if (getUIConfig() != null && getUIConfig().hasShouldPersistSmartPlayAcrossSessions()) {
      return getUIConfig().shouldPersistSmartPlayAcrossSessions();
    }

    return BelsarioUi.getLayoutsConfig().shouldPersistSmartPlayAcrossSessions();
  }

  public boolean shouldRepeatSmartPlayUntilUserSelectsDevice() {
    if (getUIConfig() != null && getUIConfig().hasShouldRepeatSmartPlayUntilUserSelectsDevice()) {
      return getUIConfig().shouldRepeatSmartPlayUntilUserSelectsDevice();
    }

    return BelsarioUi.getLayoutsConfig().shouldRepeatSmartPlayUntilUserSelectsDevice();
  }

  public boolean shouldSmartPlayInvokePlayOnLocalDevice() {
    if (getUIConfig() != null && getUIConfig().hasShouldSmartPlayInvokePlayOnLocalDevice()) {
      return getUIConfig().shouldSmartPlayInvokePlayOnLocalDevice();
    }

    return BelsarioUi.getLayoutsConfig().shouldSmartPlayInvokePlayOnLocalDevice();
  }


  public boolean shouldSyncReconnect() {
    if (getUIConfig() != null && getUIConfig().hasShouldSyncReconnect()) {
      return getUIConfig().shouldSyncReconnect();
    }

    return BelsarioUi.getLayoutsConfig().shouldSyncReconnect();
  }

  public LayoutsConfig.ChromecastSyncType getChromecastSyncType() {
    // Looks up the device type by the Chromecast entry's own config name and takes its per-device
    // config, which can be null and is checked below.
    ScreenDeviceConfig screenDeviceConfig = DeviceType.getDeviceType(DeviceType.CHROMECAST.mConfigName).getDeviceConfig();
    if (screenDeviceConfig != null && screenDeviceConfig.hasSyncMethod()) {
      try {
        return LayoutsConfig.ChromecastSyncType.ofType(screenDeviceConfig.getSyncMethod());
      } catch (IllegalArgumentException e) {
        Logger.e(LOG_TAG, "getChromecastSyncType(): " + e);
      }
    }

    return BelsarioUi.getLayoutsConfig().getChromecastSyncType();
  }

  /**
   * Turns a ConfigDBException into a null return instead of throwing. The getters' null checks
   * rely on this to fall back to the local LayoutsConfig.
   */
  public final UIConfig getUIConfig() {
    UIConfig uiConfig = null;

    try {
      uiConfig = ConfigManager.getInstance().getUIConfig();
    } catch (ConfigDBException e) {
      Logger.w(LOG_TAG, "UI cloud config not available");
    }

    return uiConfig;
  }

}
