/*
 * Builds the base HTTPS address that Smartcast commands send their requests to, and checks the
 * arguments those commands need. The constructor stores the config, service instance and port,
 * then derives mControlURLBase once, so subclasses can read getControlURLBase() straight away.
 * hasInvalidArgs() is the single validity rule: createControlURLBase() uses it to blank the base,
 * and subclasses call it again before sending. action() does nothing here and is meant to be
 * overridden.
 */
package tv.belsario.model.controllers.services.smartcast.commands;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;

public class SmartcastBaseCommand<T> extends Command<T> {

    public ScreenDeviceConfig screenDeviceConfig;
    public ServiceInstance serviceInstance;
    public String smartCastPort;

    @VisibleForTesting
    public String mControlURLBase;

    public SmartcastBaseCommand(ScreenDeviceConfig cfg,
                                ServiceInstance serviceInstance, String smartcastPort) {
        this.screenDeviceConfig = cfg;
        this.serviceInstance = serviceInstance;
        this.smartCastPort = smartcastPort;
        // The base is computed only here, so assigning the public fields later does not change it
        // unless createControlURLBase() is called again.
        createControlURLBase();
    }

    @Override
    public void action(ICommandCallback<T> callback) {
        // Nothing to do
    }

    public String getControlURLBase() {
        return mControlURLBase;
    }

    public void createControlURLBase() {
        //
        // URL format
        // https://[ip_address]:[port]
        //

        if (hasInvalidArgs()) {
            // An empty base stops a later append from producing a URL with a null host or port.
            mControlURLBase = "";
            return;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("https://").append(serviceInstance.getRealIP());
        sb.append(":").append(smartCastPort);
        mControlURLBase = sb.toString();
    }

    /**
     * The config must have a non-empty app store id and package name, and the instance must be
     * non-null. The port is checked only for null, so an empty port passes and gives a base ending
     * in ":".
     */
    public boolean hasInvalidArgs() {

        if (this.screenDeviceConfig == null
                || TextUtils.isEmpty(this.screenDeviceConfig.mAppStoreId)
                || TextUtils.isEmpty(this.screenDeviceConfig.mPackageName))
            return true;

        if (this.serviceInstance == null)
            return true;

        if (this.smartCastPort == null)
            return true;

        return false;
    }

}
