package tv.belsario.api.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.api.BelsarioContext;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.utils.Logger;

/**
 * The host's view of the cast session, which BelsarioContext holds. The session state follows the
 * selected device's state and the device cache: 1 no devices available, 2 not connected,
 * 3 connecting, 4 connected. While connected, getCurrentSession() gives the session with the
 * connected screen; otherwise null. Listeners hear each change of state on the UI thread.
 */
public class BelsarioSessionManager {

    public static final String LOG_TAG = "BelsarioSessionManager";

    private volatile int mSessionState = 1;
    private BelsarioSession mSession;
    private final CopyOnWriteArraySet<SessionStateListener> mListeners = new CopyOnWriteArraySet<>();

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSessionState();
        }
    };

    public BelsarioSessionManager() {
        IntentFilter filter = new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED");
        filter.addAction("tv.belsario.action.DEVICE_CACHE_CHANGED");
        LocalBroadcastManager.getInstance(BelsarioContext.getInstance().getApplicationContext())
                .registerReceiver(mDeviceReceiver, filter);
    }

    private void updateSessionState() {
        CurrentDeviceModel deviceModel = CurrentDeviceModelFactory.getInstance();
        int newState = DeviceCache.getInstance().getAllowedDeviceCount() == 0
                ? 1 : SessionStateHelper.toSessionState(deviceModel.getSelectedDeviceState());
        if (newState == mSessionState) {
            return;
        }
        Logger.v(LOG_TAG, "Session state " + mSessionState + " -> " + newState);
        // The session is ready before listeners hear 4, and gone before they hear any other state.
        if (mSession != null) {
            mSession.tearDown();
            mSession = null;
        }
        if (newState == 4) {
            mSession = new BelsarioSession(deviceModel.getConnectedScreenDevice());
        }
        mSessionState = newState;
        for (SessionStateListener listener : mListeners) {
            listener.onSessionStateChanged(newState);
        }
    }

    public int getSessionState() {
        return mSessionState;
    }

    /**
     * The session with the connected screen; null while no screen is connected.
     */
    public BelsarioSession getCurrentSession() {
        return mSessionState == 4 ? mSession : null;
    }

    public void addSessionStateListener(SessionStateListener listener) {
        mListeners.add(listener);
    }

    public void removeSessionStateListener(SessionStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The host's cast icon was tapped: starts the cast icon flow (device selection, or the
     * connected device's card). Ignored while the SDK is inactive.
     */
    public void onCastIconClicked(Activity activity) {
        if (!BelsarioContext.getInstance().isSDKActive()) {
            Logger.i(LOG_TAG, "onCastIconClicked while the SDK is inactive");
            return;
        }
        BelsarioUi.getWorkflowManager().getEntryPointManager().castIcon(activity);
    }
}
