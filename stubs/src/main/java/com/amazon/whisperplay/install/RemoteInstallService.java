// Stand-in for Amazon's Fire TV remote install (com.amazon.whisperplay.install), which no registry
// here serves: a Fire TV's install service. A run or test registers one by name with register();
// installByASIN hands the ASIN to the installer it was registered with, off the caller's thread,
// and completes the future when the installer says the app is installed, or fails it otherwise.
package com.amazon.whisperplay.install;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Predicate;

public final class RemoteInstallService {

    private static final Map<String, RemoteInstallService> SERVICES = new ConcurrentHashMap<>();

    private final String mName;
    private final Predicate<String> mInstaller;

    private RemoteInstallService(String name, Predicate<String> installer) {
        mName = name;
        mInstaller = installer;
    }

    /**
     * Stand-in registry: the install service of the Fire TV called name (its friendly name).
     * installer installs the app of an ASIN on that TV and says whether it could. Replaces a
     * service of the same name.
     */
    public static RemoteInstallService register(String name, Predicate<String> installer) {
        RemoteInstallService service = new RemoteInstallService(name, installer);
        SERVICES.put(name, service);
        return service;
    }

    /** Stand-in registry: the service of that name goes away. */
    public static void unregister(String name) {
        SERVICES.remove(name);
    }

    static List<RemoteInstallService> registered() {
        return new ArrayList<>(SERVICES.values());
    }

    public interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    /** A future whose listener hears when it is done; get() throws ExecutionException on failure. */
    public static final class AsyncFuture<T> extends CompletableFuture<T> {
        public void getAsync(FutureListener<T> listener) {
            whenComplete((value, error) -> listener.futureIsNow(this));
        }
    }

    public String getName() {
        return mName;
    }

    public AsyncFuture<Void> installByASIN(String asin) {
        AsyncFuture<Void> future = new AsyncFuture<>();
        new Thread(() -> {
            try {
                if (mInstaller.test(asin)) {
                    future.complete(null);
                    return;
                }
                future.completeExceptionally(new IllegalStateException("Could not install " + asin + " on " + mName));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        }, "RemoteInstallService stand-in").start();
        return future;
    }
}
