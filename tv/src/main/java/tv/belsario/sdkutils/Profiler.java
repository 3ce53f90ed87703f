/*
 * Measures elapsed wall-clock milliseconds: the first mark after reset fixes the start, every mark
 * moves the mark time, and each getter reports time since one of them, or zero if not yet past it.
 */
package tv.belsario.sdkutils;

import java.util.Calendar;

public class Profiler {
    public long mStartTime;
    public long mMarkTime;

    public void reset() {
        mStartTime = 0;
        mMarkTime = 0;
    }

    public void mark() {
        mMarkTime = Calendar.getInstance().getTimeInMillis();
        // Zero means unset, so only the first mark records a start.
        if (mStartTime == 0)
            mStartTime = mMarkTime;
    }

    public int getTimeSinceStart() {
        long now = Calendar.getInstance().getTimeInMillis();

        if (now > mStartTime)
            return (int) Math.ceil(now - mStartTime);
        return 0;
    }

    public int getTimeSinceMark() {
        long now = Calendar.getInstance().getTimeInMillis();

        if (now > mMarkTime)
            return (int) Math.ceil(now - mMarkTime);
        return 0;
    }
}
