// Stand-in for the Matter (CHIP) controller library (chip.devicecontroller), which no registry
// here serves: the ApplicationBasic and ApplicationLauncher clusters of a stand-in casting
// player's endpoints. Each call answers on the clusters' own thread; without a session with the
// player (not commissioned), it fails through onError.
package chip.devicecontroller;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

public class ChipClusters {

    public interface IntegerAttributeCallback {
        void onSuccess(int value);

        void onError(Exception error);
    }

    public abstract static class BaseChipCluster {
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "ChipClusters stand-in");
            thread.setDaemon(true);
            return thread;
        });

        private final BooleanSupplier mConnected;

        protected BaseChipCluster(BooleanSupplier connected) {
            mConnected = connected;
        }

        protected <T> void invoke(Supplier<T> action, Consumer<T> onSuccess, Consumer<Exception> onError) {
            EXECUTOR.execute(() -> {
                T result;
                try {
                    if (!mConnected.getAsBoolean()) {
                        throw new IllegalStateException("No session with the casting player");
                    }
                    result = action.get();
                } catch (RuntimeException e) {
                    onError.accept(e);
                    return;
                }
                onSuccess.accept(result);
            });
        }
    }

    /** An app on the player: which it is, and its status (0 stopped, 1 running in front). */
    public static class ApplicationBasicCluster extends BaseChipCluster {

        public interface ApplicationAttributeCallback {
            void onSuccess(ChipStructs.ApplicationBasicClusterApplicationStruct value);

            void onError(Exception error);
        }

        private final ChipStructs.ApplicationBasicClusterApplicationStruct mApplication;
        private volatile int mStatus;

        public ApplicationBasicCluster(BooleanSupplier connected,
                                       ChipStructs.ApplicationBasicClusterApplicationStruct application) {
            super(connected);
            mApplication = application;
        }

        /** Stand-in: the app's status changes on the player. */
        public void setStatus(int status) {
            mStatus = status;
        }

        public void readApplicationAttribute(ApplicationAttributeCallback callback) {
            invoke(() -> mApplication, callback::onSuccess, callback::onError);
        }

        public void readStatusAttribute(IntegerAttributeCallback callback) {
            invoke(() -> mStatus, callback::onSuccess, callback::onError);
        }
    }

    /**
     * Launches an app on the player; the status is what the player's launcher answers (0 launched,
     * 1 not available, 4 downloading it).
     */
    public static class ApplicationLauncherCluster extends BaseChipCluster {

        public interface LauncherResponseCallback {
            void onSuccess(Integer status, Optional<byte[]> data);

            void onError(Exception error);
        }

        private final ToIntFunction<ChipStructs.ApplicationLauncherClusterApplicationStruct> mLauncher;

        public ApplicationLauncherCluster(BooleanSupplier connected,
                                          ToIntFunction<ChipStructs.ApplicationLauncherClusterApplicationStruct> launcher) {
            super(connected);
            mLauncher = launcher;
        }

        public void launchApp(LauncherResponseCallback callback,
                              Optional<ChipStructs.ApplicationLauncherClusterApplicationStruct> application,
                              Optional<byte[]> data) {
            invoke(() -> mLauncher.applyAsInt(application.orElse(null)),
                    status -> callback.onSuccess(status, Optional.empty()), callback::onError);
        }
    }
}
