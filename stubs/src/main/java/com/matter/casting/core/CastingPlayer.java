// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves: a
// casting video player (a TV) in this process. A run or test makes one with its passcode and apps
// and registers it with MatterCastingPlayerDiscovery.getInstance().add(player).
// Commissioning: asked for a commissioner passcode, the player declares that it shows its own and
// waits for continueConnecting; it then accepts the casting app if the app's commissionable data
// holds the player's passcode, and refuses it otherwise. Once accepted it stays connected.
// Endpoint 1 is the video player, with the ApplicationLauncher cluster; each installed app has an
// endpoint of its own, with its catalog vendor id and an ApplicationBasic cluster. Launching an
// installed app puts it in front (status 1, the others 0); launching an app that the TV's store
// has installs it (status 4, downloading); any other app is not available (status 1).
package com.matter.casting.core;

import chip.devicecontroller.ChipClusters;
import chip.devicecontroller.ChipStructs;

import com.matter.casting.support.CommissionableData;
import com.matter.casting.support.CommissionerDeclaration;
import com.matter.casting.support.ConnectionCallbacks;
import com.matter.casting.support.IdentificationDeclarationOptions;
import com.matter.casting.support.MatterCallback;
import com.matter.casting.support.MatterError;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CastingPlayer {

    /** The Matter device type of a casting video player. */
    public static final long VIDEO_PLAYER_DEVICE_TYPE = 35;

    private static final int LAUNCHED = 0;
    private static final int NOT_AVAILABLE = 1;
    private static final int DOWNLOADING = 4;
    private static final int STOPPED = 0;
    private static final int IN_FRONT = 1;

    private final String mDeviceId;
    private final String mDeviceName;
    private final InetAddress mAddress;
    private final int mVendorId;
    private final int mProductId;
    private final long mPasscode;
    private final List<Endpoint> mEndpoints = new ArrayList<>();
    private final Map<String, ChipClusters.ApplicationBasicCluster> mInstalled = new LinkedHashMap<>();
    private final Map<String, Integer> mInStore = new HashMap<>();
    private volatile boolean mConnected;
    private ConnectionCallbacks mPending;

    /**
     * Stand-in registry: a casting video player at address (a loopback address of its own) whose
     * on-screen passcode is passcode.
     */
    public CastingPlayer(String deviceId, String deviceName, String address, int vendorId, int productId,
                         long passcode) {
        mDeviceId = deviceId;
        mDeviceName = deviceName;
        try {
            mAddress = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + address, e);
        }
        mVendorId = vendorId;
        mProductId = productId;
        mPasscode = passcode;
        mEndpoints.add(new Endpoint(1, vendorId,
                new ChipClusters.ApplicationLauncherCluster(this::isConnected, this::launch)));
    }

    /**
     * Stand-in registry: an app of the TV, by its application id and catalog vendor id; installed,
     * or else in the TV's store.
     */
    public synchronized void addApp(String applicationId, int catalogVendorId, boolean installed) {
        if (installed) {
            install(applicationId, catalogVendorId);
        } else {
            mInStore.put(applicationId, catalogVendorId);
        }
    }

    private void install(String applicationId, int catalogVendorId) {
        ChipClusters.ApplicationBasicCluster basic = new ChipClusters.ApplicationBasicCluster(this::isConnected,
                new ChipStructs.ApplicationBasicClusterApplicationStruct(catalogVendorId, applicationId));
        mInstalled.put(applicationId, basic);
        mEndpoints.add(new Endpoint(mEndpoints.size() + 1, catalogVendorId, basic));
    }

    private synchronized int launch(ChipStructs.ApplicationLauncherClusterApplicationStruct application) {
        String applicationId = application == null ? null : application.applicationID;
        ChipClusters.ApplicationBasicCluster launched = mInstalled.get(applicationId);
        if (launched != null) {
            for (ChipClusters.ApplicationBasicCluster basic : mInstalled.values()) {
                basic.setStatus(basic == launched ? IN_FRONT : STOPPED);
            }
            return LAUNCHED;
        }
        Integer catalogVendorId = mInStore.remove(applicationId);
        if (catalogVendorId != null) {
            install(applicationId, catalogVendorId);
            return DOWNLOADING;
        }
        return NOT_AVAILABLE;
    }

    public MatterError verifyOrEstablishConnection(ConnectionCallbacks callbacks, short timeoutSeconds,
                                                   IdentificationDeclarationOptions options) {
        if (!CastingApp.getInstance().isRunning()) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        if (mConnected) {
            answer(callbacks.onSuccess, null);
            return MatterError.NO_ERROR;
        }
        synchronized (this) {
            mPending = callbacks;
        }
        if (options != null && options.commissionerPasscode) {
            answer(callbacks.onCommissionerDeclaration, new CommissionerDeclaration(true));
        } else {
            CastingApp.EXECUTOR.execute(this::commission);
        }
        return MatterError.NO_ERROR;
    }

    public synchronized MatterError continueConnecting() {
        if (mPending == null) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        CastingApp.EXECUTOR.execute(this::commission);
        return MatterError.NO_ERROR;
    }

    private void commission() {
        ConnectionCallbacks callbacks;
        synchronized (this) {
            callbacks = mPending;
            mPending = null;
        }
        if (callbacks == null) {
            return;
        }
        CommissionableData data = CastingApp.getInstance().getAppParameters().getCommissionableDataProvider().get();
        mConnected = data != null && data.getSetupPasscode() == mPasscode;
        if (mConnected) {
            answer(callbacks.onSuccess, null);
        } else {
            answer(callbacks.onFailure, new MatterError(1, "Commissioning refused: wrong passcode"));
        }
    }

    private static <R> void answer(MatterCallback<R> callback, R response) {
        if (callback != null) {
            CastingApp.EXECUTOR.execute(() -> callback.handle(response));
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getHostName() {
        return mDeviceId + ".local";
    }

    public String getInstanceName() {
        return mDeviceId;
    }

    public List<InetAddress> getIpAddresses() {
        return Collections.singletonList(mAddress);
    }

    public int getPort() {
        return 5540;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public long getDeviceType() {
        return VIDEO_PLAYER_DEVICE_TYPE;
    }

    public boolean getSupportsCommissionerGeneratedPasscode() {
        return true;
    }

    public synchronized List<Endpoint> getEndpoints() {
        return new ArrayList<>(mEndpoints);
    }

    @Override
    public String toString() {
        return "CastingPlayer{" + mDeviceName + ", " + mDeviceId + ", " + mAddress.getHostAddress() + "}";
    }
}
