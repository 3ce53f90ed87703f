package tv.belsario.environment.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;

import tv.belsario.environment.net.handler.implementations.reachability.LocalReachabilityIpProvider;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Follows the phone's default network once started. The phone is on a local network while that
 * network runs over Wi-Fi or Ethernet, or, over any other, while the device that the reachability
 * provider names answers. The listener hears of each change on the main thread; a start on a local
 * network counts as a change.
 */
public class NetworkManager {

    public static final String LOG_TAG = "NetworkManager";
    private static final int REACHABILITY_TIMEOUT_MS = 2000;

    /** Told when the phone joins or leaves a local network. */
    public interface LocalNetworkListener {
        void onLocalNetworkConnected();

        void onLocalNetworkDisconnected();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private LocalNetworkListener mListener;
    private volatile LocalReachabilityIpProvider mIpProvider;
    private volatile boolean mConnected;
    private volatile String mSessionId = "";
    private volatile int mWifiOnCount;
    // Counts the network changes, so that a reachability answer about an earlier network is dropped.
    private int mNetworkChanges;

    /** Starts following the default network; later calls change nothing. */
    public synchronized void start(Context context, LocalNetworkListener listener) {
        if (mContext != null) {
            return;
        }
        mContext = context.getApplicationContext();
        mListener = listener;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        onNetworkChanged(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()));
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                onNetworkChanged(capabilities);
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged(null);
            }
        }, mMainHandler);
    }

    public void setLocalReachabilityIpProvider(LocalReachabilityIpProvider provider) {
        mIpProvider = provider;
    }

    private void onNetworkChanged(NetworkCapabilities capabilities) {
        final int change = ++mNetworkChanges;
        boolean local = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        final LocalReachabilityIpProvider provider = mIpProvider;
        if (!local && capabilities != null && provider != null) {
            AsyncManager.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final boolean reachable = isReachable(provider.getInternalIp());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (change == mNetworkChanges) {
                                setConnected(reachable);
                            }
                        }
                    });
                }
            });
            return;
        }
        setConnected(local);
    }

    private static boolean isReachable(String ip) {
        try {
            return ip != null && InetAddress.getByName(ip).isReachable(REACHABILITY_TIMEOUT_MS);
        } catch (IOException e) {
            Logger.d(LOG_TAG, "Local device " + ip + " not reachable: " + e.getMessage());
            return false;
        }
    }

    private void setConnected(boolean connected) {
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;
        Logger.i(LOG_TAG, connected ? "Local network connected" : "Local network disconnected");
        if (connected) {
            mSessionId = UUID.randomUUID().toString();
            mWifiOnCount++;
            mListener.onLocalNetworkConnected();
        } else {
            mSessionId = "";
            mListener.onLocalNetworkDisconnected();
        }
    }

    public NetworkInfo getNetworkInfo() {
        String ssid = "";
        String bssid = "";
        WifiInfo wifiInfo = mConnected ? ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo() : null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID()) ? "" : wifiInfo.getSSID().replace("\"", "");
            bssid = wifiInfo.getBSSID() == null ? "" : wifiInfo.getBSSID();
        }
        return new NetworkInfo(mConnected, ssid, bssid, mSessionId);
    }

    /** The id of the local network the phone is on (its Wi-Fi's BSSID); empty when there is none. */
    public String getDefaultNetworkId() {
        return getNetworkInfo().getBssid();
    }

    /** How many times the phone has joined a local network since the start. */
    public int getWifiOnCount() {
        return mWifiOnCount;
    }
}
