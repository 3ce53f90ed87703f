package tv.belsario.environment.net.info;

/**
 * The phone's network as it was when asked: whether it is on a local network (Wi-Fi, Ethernet, or
 * one where a known device answers), the Wi-Fi names, and the id of this connection, new each
 * time the local network comes up.
 */
public class NetworkInfo {

    private final boolean mConnectedToLocalNetwork;
    private final String mSsid;
    private final String mBssid;
    private final String mSessionId;

    public NetworkInfo(boolean connectedToLocalNetwork, String ssid, String bssid, String sessionId) {
        mConnectedToLocalNetwork = connectedToLocalNetwork;
        mSsid = ssid;
        mBssid = bssid;
        mSessionId = sessionId;
    }

    public boolean isConnectedToLocalNetwork() {
        return mConnectedToLocalNetwork;
    }

    /** Empty when not on Wi-Fi or not known. */
    public String getSsid() {
        return mSsid;
    }

    /** Empty when not on Wi-Fi or not known. */
    public String getBssid() {
        return mBssid;
    }

    /** Empty while not on a local network. */
    public String getSessionId() {
        return mSessionId;
    }
}
