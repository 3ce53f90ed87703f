// Stand-in for Google Cast (com.google.android.gms.cast), which no registry here serves: options
// of a receiver app launch. The stand-in receiver runs every app the same way.
package com.google.android.gms.cast;

public final class LaunchOptions {

    final boolean mAndroidReceiverCompatible;

    private LaunchOptions(boolean androidReceiverCompatible) {
        mAndroidReceiverCompatible = androidReceiverCompatible;
    }

    public static final class Builder {
        private boolean mAndroidReceiverCompatible;

        public Builder setAndroidReceiverCompatible(boolean compatible) {
            mAndroidReceiverCompatible = compatible;
            return this;
        }

        public LaunchOptions build() {
            return new LaunchOptions(mAndroidReceiverCompatible);
        }
    }
}
