// Stand-in for Amazon's Fire TV remote install (com.amazon.whisperplay.install), which no registry
// here serves: finds the install services that a run or test registered
// (RemoteInstallService.register), off the caller's thread; with none registered, discovery
// fails. stop() ends the reports.
package com.amazon.whisperplay.install;

import android.content.Context;

import java.util.List;

public final class InstallDiscoveryController {

    public interface IInstallDiscoveryListener {
        void installServiceDiscovered(RemoteInstallService service);

        void installServiceLost(RemoteInstallService service);

        void discoveryFailure();
    }

    private volatile boolean mStopped;

    public InstallDiscoveryController(Context context) {
    }

    public void start(IInstallDiscoveryListener listener) {
        new Thread(() -> {
            List<RemoteInstallService> services = RemoteInstallService.registered();
            if (services.isEmpty()) {
                listener.discoveryFailure();
            }
            for (RemoteInstallService service : services) {
                if (mStopped) {
                    return;
                }
                listener.installServiceDiscovered(service);
            }
        }, "InstallDiscoveryController stand-in").start();
    }

    public void stop() {
        mStopped = true;
    }
}
