/*
 * Measures wall-clock milliseconds since the first mark and since the latest mark; reset zeroes
 * both so that the next mark becomes the first again.
 */
package tv.belsario.repackaged;

import java.util.Calendar;

/**
 * Utility class to measure time
 */
public class ElapsedTimer {

    private long firstMarkTime;
    private long lastMarkTime;

    public void reset() {
        this.firstMarkTime = 0;
        this.lastMarkTime = 0;
    }

    public void mark() {
        Calendar cal = Calendar.getInstance();
        this.lastMarkTime = cal.getTimeInMillis();
        // Zero means unset, so only the first mark after construction or reset fixes
        // firstMarkTime.
        if (this.firstMarkTime == 0) {
            this.firstMarkTime = this.lastMarkTime;
        }
    }

    public int getSinceFirstMark() {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // Returns 0 unless the clock is strictly past the mark, so an equal or earlier clock
        // reading never gives a negative gap.
        if (now > this.firstMarkTime) {
            return (int)Math.ceil((now - this.firstMarkTime));
        }
        return 0;
    }

    public int getSinceLastMark() {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        if (now > this.lastMarkTime) {
            return (int)Math.ceil((now - this.lastMarkTime));
        }
        return 0;
    }
}
