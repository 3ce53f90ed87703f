package tv.belsario.config.api;

/**
 * What setting up the app on a device takes: launching it, connecting to it, or both.
 */
public enum AppSetupMode {
    INSTALL_LAUNCH_CONNECT(true, true),
    INSTALL_LAUNCH(true, false),
    CONNECT(false, true);

    private final boolean mLaunch;
    private final boolean mConnect;

    AppSetupMode(boolean launch, boolean connect) {
        mLaunch = launch;
        mConnect = connect;
    }

    /**
     * The mode of that name in any letter case; INSTALL_LAUNCH_CONNECT for null, empty or unknown.
     */
    public static AppSetupMode fromString(String name) {
        for (AppSetupMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return INSTALL_LAUNCH_CONNECT;
    }

    public boolean shouldLaunch() {
        return mLaunch;
    }

    public boolean shouldConnect() {
        return mConnect;
    }
}
