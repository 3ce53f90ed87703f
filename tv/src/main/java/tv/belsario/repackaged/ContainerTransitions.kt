/*
 * Supplies a preset MaterialContainerTransform: 400 ms, start and end content cross-faded, a
 * transparent scrim, and a cubic-bezier path interpolator.
 */
package tv.belsario.repackaged

import android.graphics.Color
import androidx.core.view.animation.PathInterpolatorCompat
import com.google.android.material.transition.MaterialContainerTransform

class ContainerTransitions {

    companion object {

        private const val DURATION_MS = 400L

        fun createContainerTransform(): MaterialContainerTransform {

            // A new instance is built on each call, so callers never share transition state.
            val transform = MaterialContainerTransform()

            transform.apply {
                duration = DURATION_MS
                fadeMode = MaterialContainerTransform.FADE_MODE_CROSS
                scrimColor = Color.TRANSPARENT
                interpolator = PathInterpolatorCompat.create(0.2f, 0.0f, 0.2f, 1.0f)
            }

            return transform
        }

    }

}
