// Stand-in for the render.animations library's Zoom animations (not served by any repository).
// Small working replacement written from the app's calls, using the platform's ObjectAnimator.
package render.animations

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

object Zoom {
    /** Grows the view from nothing to full size while it fades in. */
    @JvmStatic
    fun In(view: View): AnimatorSet = scaleAndFade(view, 0f, 1f)

    /** Shrinks the view to nothing while it fades out. */
    @JvmStatic
    fun Out(view: View): AnimatorSet = scaleAndFade(view, 1f, 0f)

    private fun scaleAndFade(view: View, from: Float, to: Float): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(view, View.SCALE_X, from, to),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to),
            ObjectAnimator.ofFloat(view, View.ALPHA, from, to)
        )
        return set
    }
}
