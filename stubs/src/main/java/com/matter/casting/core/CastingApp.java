// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// the casting app of this process. It must be initialized and started before discovery and
// commissioning; its commissionable data (the passcode) is what the stand-in players check.
package com.matter.casting.core;

import com.matter.casting.support.AppParameters;
import com.matter.casting.support.MatterError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CastingApp {

    private static final CastingApp INSTANCE = new CastingApp();

    /** The thread the stand-in answers on. */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CastingApp stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private volatile AppParameters mAppParameters;
    private volatile boolean mRunning;

    private CastingApp() {
    }

    public static CastingApp getInstance() {
        return INSTANCE;
    }

    public MatterError initialize(AppParameters appParameters) {
        if (appParameters == null) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        mAppParameters = appParameters;
        return MatterError.NO_ERROR;
    }

    public MatterError start() {
        if (mAppParameters == null) {
            return MatterError.CHIP_ERROR_INCORRECT_STATE;
        }
        mRunning = true;
        return MatterError.NO_ERROR;
    }

    boolean isRunning() {
        return mRunning;
    }

    AppParameters getAppParameters() {
        return mAppParameters;
    }
}
