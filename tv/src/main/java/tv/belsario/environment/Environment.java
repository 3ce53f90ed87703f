package tv.belsario.environment;

import tv.belsario.environment.net.NetworkManager;
import tv.belsario.environment.net.info.NetworkInfo;

/**
 * The phone's surroundings as the library sees them: its network. BelsarioContext starts the
 * network manager when the SDK starts.
 */
public class Environment {

    private static final NetworkManager sNetworkManager = new NetworkManager();

    public static NetworkManager getNetworkManager() {
        return sNetworkManager;
    }

    public static NetworkInfo getNetworkInfo() {
        return sNetworkManager.getNetworkInfo();
    }

    public static boolean isConnectedToLocalNetwork() {
        return getNetworkInfo().isConnectedToLocalNetwork();
    }
}
