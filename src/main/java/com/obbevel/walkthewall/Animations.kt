/*
 * Fades a view in or out over the given duration, then gives it the requested visibility once the
 * animation ends.
 */
package com.obbevel.walkthewall

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

object Animations {
    fun animateView(view: View?, toVisibility: Int, toAlpha: Float, duration: Int) {
        val show = toVisibility == View.VISIBLE
        if (view != null) {
            if (show) {
                view.alpha = 0f
            }
            // Made visible even when hiding, so the fade to 0 can be seen; toAlpha is then
            // ignored, and onAnimationEnd applies toVisibility, e.g. GONE.
            view.visibility = View.VISIBLE
            view.animate()
                    .setDuration(duration.toLong())
                    .alpha(if (show) toAlpha else 0f)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.visibility = toVisibility
                        }
                    })
        }

    }


}
