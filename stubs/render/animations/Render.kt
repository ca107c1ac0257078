// Stand-in for the render.animations library's Render (not served by any repository).
// Small working replacement written from the app's calls: it runs the given AnimatorSet.
package render.animations

import android.animation.AnimatorSet
import android.content.Context

class Render(context: Context) {
    private var animator: AnimatorSet? = null

    fun setAnimation(animator: AnimatorSet) {
        this.animator = animator
    }

    fun setDuration(duration: Long) {
        animator?.duration = duration
    }

    fun start() {
        animator?.start()
    }
}
