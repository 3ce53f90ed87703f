/*
 * Process-wide facade over a single configuration manager. initializeConfiguration builds the
 * manager once with the given attributes and hands it to a ConfigurationSyncOperation, to which
 * startSync and onNetworkEvent then delegate. getConfiguration returns the current snapshot as a
 * JSON string and registers listeners, which configurationUpdated calls when a sync brings a
 * modified configuration. getValue is a static helper that reads one string from such a JSON
 * string by namespace and key.
 */
package com.amazon.whisperlink.rcm;

import android.content.Context;

import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NetworkStateSnapshot;
import com.amazon.whisperlink.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.belsario.repackaged.ConfigurationManager;

public class RemoteConfiguration {
    public static final String ATTRIBUTE_SSO_TYPE = "sso_type";
    public static final String ATTRIBUTE_DEVICE_ID = "device_id";
    public static final String ATTRIBUTE_ANDROID_VERSION = "android_version";
    public static final String ATTRIBUTE_WP_VERSION = "wp_version";

    private static final String TAG = "RemoteConfiguration";
    /**
     * A stored value equal to this literal is returned from getValue as null, so a remote setting
     * can explicitly clear a value.
     */
    private static final String NULL_CONFIGURATION = "NULL";
    private static final String APP_CONFIG_ID = "arn:aws:remote-config:us-west-2:000000000000:appConfig:APP_CONFIG_ID_PLACEHOLDER";
    private final List<Listener> listeners = new LinkedList<>();
    private ConfigurationManager mManager = null;
    private ConfigurationSyncOperation mSyncOperation;

    private RemoteConfiguration() {
    }

    /**
     * The holder class is initialized on first access, giving one lazily created instance without
     * locking.
     */
    public static RemoteConfiguration getInstance() {
        return RemoteConfigurationHolder.INSTANCE;
    }

    /**
     * @param config           The configuration string to be queried
     * @param configNamespace: The configuration namespace where the key value pair is defined
     * @param key              : The key of the value which defines the configuration
     * @param defaultValue     : The default value to be supplied as the return value
     * @return: The value as String
     */
    public static String getValue(String config, RemoteSettingsMonitor.Namespace configNamespace,
                                  String key, String defaultValue) {
        // Walks config, then the object named by the namespace's enum name, then key. Example: for
        // namespace N and key k, {"N":{"k":"NULL"}} gives null and {"N":{"k":"5"}} gives "5". An
        // absent or null namespace, a missing key, or unparsable JSON all give defaultValue; the
        // last two do so through the catch.
        String logMessagePrefix = "getValue(): ns=" + configNamespace.name() + " key=" + key + " def=" + defaultValue + " val=";
        try {
            if (config != null) {
                final JSONObject remoteConfigObject = new JSONObject(config);
                if (!remoteConfigObject.isNull(configNamespace.name())) {
                    JSONObject namespaceJson = remoteConfigObject.getJSONObject(configNamespace.name());
                    String value = namespaceJson.getString(key);
                    Log.debug(TAG, logMessagePrefix + value);
                    return StringUtil.sameString(value, NULL_CONFIGURATION) ? null : value;
                } else {
                    Log.debug(TAG, logMessagePrefix + "<cannot find>");
                }
            } else {
                Log.debug(TAG, logMessagePrefix + "<null config>");
            }
        } catch (Exception e) {
            Log.error(TAG, logMessagePrefix + "<exception> " + e.getMessage());
        }
        return defaultValue;
    }

    public synchronized void initializeConfiguration(Context context, Map<String, String> attributes, boolean periodicSync) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Only the first successful call builds anything; later calls ignore their attributes and
        // periodicSync.
        if (mManager != null) {
            Log.info(TAG, "RemoteConfigurationManager available");
        } else {
            Log.info(TAG, "RemoteConfigurationManager unavailable. Requesting createOrGet()");
            try {
                JSONObject defaultConfig = new JSONObject();
                mManager = ConfigurationManager.createOrGet(context, APP_CONFIG_ID).withDefaults(defaultConfig).build();
                for (String key : attributes.keySet()) {
                    // Attributes are set before the sync operation exists, whose constructor may
                    // start a sync right away.
                    mManager.getAttributes().set(key, attributes.get(key));
                }
                Log.debug(TAG, "configuration attributes: " + mManager.getAttributes().asJson().toString());
                // Any exception while building is logged, not thrown, so callers must allow for
                // uninitialized state afterwards.
                mSyncOperation = new ConfigurationSyncOperation(mManager, context, periodicSync);
            } catch (Exception e) {
                Log.error(TAG, "Unable to initialize configuration manager: ", e);
            }
        }
    }

    /**
     * Precondition: initializeConfiguration must have succeeded, since mSyncOperation is not
     * null-checked here.
     */
    public void startSync(Listener listener) {
        mSyncOperation.sync(listener);
    }

    /**
     * Silently ignored before initialization.
     */
    public synchronized void onNetworkEvent(NetworkStateSnapshot networkStateSnapshot) {
        if (mSyncOperation != null) {
            mSyncOperation.onNetworkEvent(networkStateSnapshot);
        }
    }

    /**
     * Convenience method that returns the remote configuration for a particular application. If the configuration cannot be obtained, "{}" will be returned.
     *
     * @return: the remote configuration for the application
     */
    public String getConfiguration(Listener listener) {
        // The same listener instance is added only once, however often it is passed in.
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        String configuration = "{}";
        try {
            // Before initialization mManager is null; the resulting exception is caught and "{}"
            // is returned.
            configuration = mManager.getSnapshot().asString();
            Log.debug(TAG, " getConfiguration(): " + configuration);
        } catch (Exception e) {
            Log.error(TAG, "Exception obtaining value from remote settings: " + e); //may be if not initialized yet
        }
        return configuration;
    }

    public void deregisterListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void configurationUpdated(String config) {
        synchronized (listeners) {
            // Listeners run on the syncing thread while the list is locked and iterated, so they
            // must not register or deregister from inside the callback.
            for (Listener l : listeners) {
                l.onConfigurationUpdated(config);
            }
        }
    }

    public interface Listener {
        /**
         * Callback function invoked when the remote configuration has been updated.
         *
         * @param config: thew new remote configuration
         */
        void onConfigurationUpdated(String config);
    }

    private static class RemoteConfigurationHolder {
        private static final RemoteConfiguration INSTANCE = new RemoteConfiguration();
    }
}
