/*
 * Counts the started activities of a registered application to tell foreground from background,
 * and remembers the last resumed activity through a weak reference. One shared instance is
 * registered with the Application by init, and from then on the lifecycle callbacks drive the
 * count. Listeners and the local broadcast hear only the moves from zero started activities to one
 * and from one back to zero. Activities started before init are never counted, so the count begins
 * at zero when registration happens.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the host app's activities once init(Application) has registered it. The app is in the
 * foreground while at least one of its activities is started; on each change the listeners are
 * told and the local broadcast tv.belsario.action.APPLICATION_ENTERED_FOREGROUND (or _BACKGROUND)
 * goes out. The visible activity is the last one resumed, until it stops.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * LocalBroadcastManager delivers these actions only to receivers registered in the same
     * process.
     */
    public static final String ACTION_FOREGROUND = "tv.belsario.action.APPLICATION_ENTERED_FOREGROUND";
    public static final String ACTION_BACKGROUND = "tv.belsario.action.APPLICATION_ENTERED_BACKGROUND";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();

    /**
     * Copy-on-write, so a listener that adds another listener during a notification does not break
     * the loop; that loop works on a snapshot taken when it began.
     */
    private final List<AppStateListener> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private int mStartedActivities;
    /**
     * Weak, so a remembered activity can still be collected; it starts empty, so
     * getVisibleActivity returns null rather than throwing before any resume.
     */
    private WeakReference<Activity> mVisibleActivity = new WeakReference<>(null);

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Starts following the application's activities; later calls change nothing.
     */
    public synchronized void init(Application application) {
        // A null context means the instance is not registered yet, and this check stops the
        // callbacks being registered twice, which would count each activity twice.
        if (mContext == null) {
            mContext = application.getApplicationContext();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void addListener(AppStateListener listener) {
        // A listener added twice is kept once, so it hears each change only once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isAppInForeground() {
        // False before init and after the last started activity stops.
        return mStartedActivities > 0;
    }

    public Activity getVisibleActivity() {
        return mVisibleActivity.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The old value is compared, so only the start that takes the count from 0 to 1 notifies;
        // when two activities start, the first sees 0 and fires and the second sees 1 and does
        // not.
        if (mStartedActivities++ == 0) {
            for (AppStateListener listener : mListeners) {
                listener.onForeground();
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_FOREGROUND));
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The latest resume wins: if A resumes and then B resumes, B is visible.
        mVisibleActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only when the stopping activity is the remembered one; when B opens over A, A
        // stops after B has resumed, so B stays visible.
        if (mVisibleActivity.get() == activity) {
            mVisibleActivity = new WeakReference<>(null);
        }
        // The positive check keeps the count from going below zero when an activity started before
        // init stops; a count of 1 falls to 0 and the background is told once.
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            for (AppStateListener listener : mListeners) {
                listener.onBackground();
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_BACKGROUND));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
