/*
 * Holds the delays and success flags that decide how a controller answers each device step:
 * pairing, app status, app store launch, install confirmation, install polling and
 * launch-and-connect. Every field is public and starts at a success value with a fixed delay, so a
 * fresh instance describes the all-succeeds case. The nested Builder creates one instance up
 * front, and each setter writes straight into it and returns the builder for chaining. build()
 * hands out that same instance, so setter calls made on the builder after build() still change the
 * object already handed out.
 */
package tv.belsario.model.controllers.devices.implementations;

/***
 * Test data controller to deterministically provide controller responses
 * to code. Allows testing various conditions
 */
public class TestControllerProperties {
    /**
     * Delays are plain longs with no unit or range check here, so zero or negative values are
     * stored as given.
     */
    public long checkPairingDelay = 500; //default delay
    public boolean checkPairingShouldSucceed = true; //always succeed as the default case
    public long confirmPairingDelay = 1000; //default delay
    public boolean confirmPairingShouldSucceed = true; //always succeed as the default case
    /**
     * When false, app status is described only by appStatusInstalled and appStatusAvailable.
     */
    public boolean shouldAppStatusInvokeFailureCallback = false; //don't invoke failure by default

    public long appStatusDelay = 500;
    public boolean appStatusInstalled = true;
    public boolean appStatusAvailable = true;
    public long launchAppStoreDelay = 1000;
    public boolean launchAppStoreShouldSucceed = true;
    /**
     * Paired with canLaunchAppStore below; each has its own getter and its own builder setter, and
     * this class applies no link between them.
     */
    public boolean shouldUseCanLaunchAppStore = false; //don't use this property for testing by default
    public boolean canLaunchAppStore = true;
    public boolean canConfirmAppInstall = true;
    public long confirmAppInstallDelay = 500;
    public boolean confirmAppInstallShouldSucceed = true;
    /**
     * At 7000 this is the longest default delay, ahead of launchAndConnectDelay at 5000.
     */
    public long pollingAppInstallDelay = 7000;
    public boolean pollingAppInstallShouldSucceed = true;
    public long launchAndConnectDelay = 5000;
    public boolean launchAndConnectShouldSucceed = true;

    /**
     * Leaves every value at its field initializer, which gives the default all-succeed profile.
     */
    public TestControllerProperties()
    {

    }

    public long getCheckPairingDelay()
    {
        return checkPairingDelay;
    }

    /**
     * The only setter on the outer class; other values change through the public fields or through
     * the Builder.
     */
    public void setIsCheckPairingShouldSucceed(boolean checkPairingShouldSucceed)
    {
        this.checkPairingShouldSucceed = checkPairingShouldSucceed;
    }

    public boolean isCheckPairingShouldSucceed()
    {
        return checkPairingShouldSucceed;
    }

    public long getConfirmPairingDelay()
    {
        return confirmPairingDelay;
    }

    public boolean isConfirmPairingShouldSucceed()
    {
        return confirmPairingShouldSucceed;
    }

    public long getAppStatusDelay()
    {
        return appStatusDelay;
    }

    /**
     * A true value selects the failure path for app status, and the installed and available flags
     * then play no part in the answer.
     */
    public boolean shouldAppStatusInvokeFailureCallback()
    {
        return shouldAppStatusInvokeFailureCallback;
    }

    public boolean isAppStatusInstalled()
    {
        return appStatusInstalled;
    }

    public boolean isAppStatusAvailable()
    {
        return appStatusAvailable;
    }

    public boolean getShouldUseCanLaunchAppStore()
    {
        return shouldUseCanLaunchAppStore;
    }

    public boolean getCanLaunchAppStore()
    {
        return canLaunchAppStore;
    }

    public long getLaunchAppStoreDelay()
    {
        return launchAppStoreDelay;
    }

    public boolean isLaunchAppStoreShouldSucceed()
    {
        return launchAppStoreShouldSucceed;
    }

    public boolean getCanConfirmAppInstall()
    {
        return canConfirmAppInstall;
    }

    public long getConfirmAppInstallDelay()
    {
        return confirmAppInstallDelay;
    }

    public boolean isConfirmAppInstallShouldSucceed()
    {
        return confirmAppInstallShouldSucceed;
    }

    public long getPollingAppInstallDelay()
    {
        return pollingAppInstallDelay;
    }

    public boolean isPollingAppInstallShouldSucceed()
    {
        return pollingAppInstallShouldSucceed;
    }

    public long getLaunchAndConnectDelay()
    {
        return launchAndConnectDelay;
    }

    public boolean isLaunchAndConnectShouldSucceed()
    {
        return launchAndConnectShouldSucceed;
    }

    /**
     * Each builder owns exactly one instance, created in its constructor, so two builders never
     * share state.
     */
    public static class Builder {
        /**
         * Final fixes only the reference; the fields of the instance stay writable through the
         * builder and directly.
         */
        public final TestControllerProperties controllerProperties;

        public Builder()
        {
            // Created eagerly, so any value that is not set keeps its default; new
            // Builder().build() equals a plain new TestControllerProperties().
            controllerProperties = new TestControllerProperties();
        }

        /**
         * Returns this so calls chain, e.g. new
         * Builder().setCheckPairingDelay(0).setCheckPairingShouldSucceed(false).build() gives an
         * instant pairing check that fails.
         */
        public Builder setCheckPairingDelay(long delay)
        {
            controllerProperties.checkPairingDelay = delay;
            return this;
        }

        public Builder setCheckPairingShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.checkPairingShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setConfirmPairingDelay(long delay)
        {
            controllerProperties.confirmPairingDelay = delay;
            return this;
        }

        public Builder setConfirmPairingShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.confirmPairingShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setAppStatusDelay(long delay)
        {
            controllerProperties.appStatusDelay = delay;
            return this;
        }

        public Builder setShouldAppStatusInvokeFailureCallback(boolean shouldInvokeCallback)
        {
            controllerProperties.shouldAppStatusInvokeFailureCallback = shouldInvokeCallback;
            return this;
        }

        public Builder setAppStatusInstalled(boolean installed)
        {
            controllerProperties.appStatusInstalled = installed;
            return this;
        }

        public Builder setAppStatusAvailable(boolean available)
        {
            controllerProperties.appStatusAvailable = available;
            return this;
        }

        public Builder setShouldUseCanLaunchAppStore(boolean shouldUse)
        {
            controllerProperties.shouldUseCanLaunchAppStore = shouldUse;
            return this;
        }

        public Builder setCanLaunchAppStore(boolean canLaunch)
        {
            controllerProperties.canLaunchAppStore = canLaunch;
            return this;
        }

        public Builder setLaunchAppStoreDelay(long delay)
        {
            controllerProperties.launchAppStoreDelay = delay;
            return this;
        }

        public Builder setLaunchAppStoreShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.launchAppStoreShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setCanConfirmAppInstall(boolean canConfirmAppInstall)
        {
            controllerProperties.canConfirmAppInstall = canConfirmAppInstall;
            return this;
        }

        public Builder setConfirmAppInstallDelay(long delay)
        {
            controllerProperties.confirmAppInstallDelay = delay;
            return this;
        }

        public Builder setConfirmAppInstallShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.confirmAppInstallShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setPollingAppInstallDelay(long delay)
        {
            controllerProperties.pollingAppInstallDelay = delay;
            return this;
        }

        public Builder setPollingAppInstallShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.pollingAppInstallShouldSucceed = shouldSucceed;
            return this;
        }

        public Builder setLaunchAndConnectDelay(long delay)
        {
            controllerProperties.launchAndConnectDelay = delay;
            return this;
        }

        public Builder setLaunchAndConnectShouldSucceed(boolean shouldSucceed)
        {
            controllerProperties.launchAndConnectShouldSucceed = shouldSucceed;
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy, so calling build() twice yields the
         * same object.
         */
        public TestControllerProperties build()
        {
            return controllerProperties;
        }
    }
}
