package tv.belsario.model.controllers.devices.base;

import tv.belsario.model.controllers.devices.extensions.connection.LaunchSyncConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.connection.SyncLaunchConnectionExtension;
import tv.belsario.model.controllers.devices.implementations.GoogleCastController;
import tv.belsario.model.controllers.devices.implementations.LGNetcastController;
import tv.belsario.model.controllers.devices.implementations.LGWebOSCloudAppController;
import tv.belsario.model.controllers.devices.implementations.LGWebOSInstalledAppController;
import tv.belsario.model.controllers.devices.implementations.RokuController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenCloudAppController;
import tv.belsario.model.controllers.devices.implementations.SamsungTizenInstalledAppController;
import tv.belsario.model.controllers.devices.implementations.SonyBDPController;
import tv.belsario.model.controllers.devices.implementations.SonyScalarController;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.controllers.devices.implementations.VizioController;
import tv.belsario.model.controllers.devices.implementations.VizioSmartcastController;
import tv.belsario.model.controllers.devices.implementations.XboxOneControllerV2;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.repackaged.FireTvUnifiedController;

/**
 * What RealControllerFactory builds for a device type: the controller class (made through its
 * (DeviceInstance) constructor), the connection extension that wraps it (null: the bare
 * controller, with no sync client), how long the sync hello may take, and the capabilities that
 * AbstractDeviceController reports (a controller may override them from its config).
 * <p>
 * Controllers whose launchApp waits for the sync channel to connect (Sony Scalar, LG webOS cloud
 * app) connect to sync while launching (SyncLaunch); the others report a launch before the hello
 * (LaunchSync). Test devices simulate their own launch and connection. A pairing code has 4 digits,
 * the pairing card's default, unless a controller says otherwise; the two pairing test devices
 * take the codes TestAppController accepts, 12345678 and 123; a Fire TV pairs (when its controller
 * says so) through Matter, whose setup passcodes have 8 digits. Captions go through every sync
 * channel (the config turns them on per app); volume only through Google Cast. No device is given
 * one of the longer hello timeouts.
 */
public enum DeviceControllerType {

    ANDROID(null, null, false, 0, false, false, false, false, false),
    UNKNOWN(null, null, false, 0, false, false, false, false, false),
    BAD_DEVICE(null, null, false, 0, false, false, false, false, false),
    TEST_DEVICE(TestAppController.class, null, false, 0, true, true, true, false, false),
    TEST_DEVICE_PAIRING(TestAppController.class, null, true, 8, true, true, true, false, false),
    TEST_DEVICE_WITH_NO_APP_INSTALL(TestAppController.class, null, false, 0, false, false, false, false, false),
    TEST_DEVICE_WITH_PAIRING_NO_APP_INSTALL(TestAppController.class, null, true, 3, false, false, false, false, false),
    WAN_DEVICE(null, null, false, 0, false, false, false, false, false),
    WIFI_DEVICE(null, null, false, 0, false, false, false, false, false),
    APPLETV(null, null, false, 0, false, false, false, false, false),
    ROKU(RokuController.class, LaunchSyncConnectionExtension.class, false, 0, true, true, true, true, false),
    FIRETV(FireTvUnifiedController.class, LaunchSyncConnectionExtension.class, false, 8, true, true, true, true, false),
    CHROMECAST(GoogleCastController.class, LaunchSyncConnectionExtension.class, false, 0, false, false, false, true, true),
    LG_NETCAST(LGNetcastController.class, LaunchSyncConnectionExtension.class, true, 4, true, true, true, true, false),
    LG_WEBOS(LGWebOSCloudAppController.class, SyncLaunchConnectionExtension.class, true, 4, false, false, false, true, false),
    LG_WEBOS__FULL_APP(LGWebOSInstalledAppController.class, LaunchSyncConnectionExtension.class, true, 4, true, true, true, true, false),
    VIZIO_SMARTCAST(VizioSmartcastController.class, LaunchSyncConnectionExtension.class, true, 4, false, false, false, true, false),
    VIZIO(VizioController.class, LaunchSyncConnectionExtension.class, false, 0, true, true, false, true, false),
    SONYTV_2014(SonyScalarController.class, SyncLaunchConnectionExtension.class, true, 4, false, false, false, true, false),
    SONY_BDP(SonyBDPController.class, LaunchSyncConnectionExtension.class, false, 0, true, false, false, true, false),
    SAMSUNGTV_SMART(SamsungTizenCloudAppController.class, LaunchSyncConnectionExtension.class, false, 0, false, false, false, true, false),
    SAMSUNGTV_TIZEN(SamsungTizenInstalledAppController.class, LaunchSyncConnectionExtension.class, false, 0, true, true, false, true, false),
    XBOX_ONE(XboxOneControllerV2.class, LaunchSyncConnectionExtension.class, false, 0, true, false, false, true, false);

    public final Class mClientClass;
    public final Class mConnectionExtensionClass;
    public final long mConnectionTimeout;
    public final boolean mPairingRequired;
    public final int mPairingDigits;
    public final boolean mAppInstallRequired;
    public final boolean mCanLaunchAppStore;
    public final boolean mCanConfirmAppInstall;
    public final boolean mSupportsClosedCaptions;
    public final boolean mSupportsVolumeControl;

    DeviceControllerType(Class clientClass, Class connectionExtensionClass, boolean pairingRequired,
                         int pairingDigits, boolean appInstallRequired, boolean canLaunchAppStore,
                         boolean canConfirmAppInstall, boolean supportsClosedCaptions,
                         boolean supportsVolumeControl) {
        mClientClass = clientClass;
        mConnectionExtensionClass = connectionExtensionClass;
        mConnectionTimeout = SyncClientFactory.CONNECT_DEFAULT_TIMEOUT;
        mPairingRequired = pairingRequired;
        mPairingDigits = pairingDigits;
        mAppInstallRequired = appInstallRequired;
        mCanLaunchAppStore = canLaunchAppStore;
        mCanConfirmAppInstall = canConfirmAppInstall;
        mSupportsClosedCaptions = supportsClosedCaptions;
        mSupportsVolumeControl = supportsVolumeControl;
    }
}
