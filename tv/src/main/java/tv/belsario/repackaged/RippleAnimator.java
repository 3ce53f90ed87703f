package tv.belsario.repackaged;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * The listening ripple of the voice search: the view shows, grows to twice its size from its
 * centre and fades out, over and over, until it is hidden and its animation cleared.
 */
public class RippleAnimator {

    public static void animateRipple(View view, long durationMs) {
        animateRipple(view, durationMs, 0L);
    }

    public static void animateRipple(View view, long durationMs, long startDelayMs) {
        ScaleAnimation scale = new ScaleAnimation(1f, 2f, 1f, 2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        for (Animation animation : new Animation[]{scale, fade}) {
            animation.setRepeatCount(Animation.INFINITE);
            animation.setDuration(durationMs);
        }
        AnimationSet ripple = new AnimationSet(true);
        ripple.addAnimation(scale);
        ripple.addAnimation(fade);
        view.setVisibility(View.VISIBLE);
        // A start offset would come back on every repeat, so the start itself waits; a ripple
        // hidden (stopped) in the meantime stays still.
        view.postDelayed(() -> {
            if (view.getVisibility() == View.VISIBLE) {
                view.startAnimation(ripple);
            }
        }, startDelayMs);
    }
}
