/*
 * Loops the global-statistics animations: each time one ends, the activity starts the animation
 * for the next metric index, and after the last index it goes back to 0 (with three metrics, idx 0
 * goes to 1, 1 goes to 2, and 2 restarts at 0).
 */
package com.obbevel.walkthewall

import android.view.animation.Animation

import com.obbevel.walkthewall.network.GlobalMetric

class GlobalStatsAnimationListener(private val image: Int, private val metric: GlobalMetric, private val activity: MainActivity, private val idx: Int) : Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        if (activity.metrics.size -1 > idx) {
            activity.startGlobalStatsAnimations(idx + 1)
        } else {
            activity.startGlobalStatsAnimations(0)
        }
    }

    override fun onAnimationStart(animation: Animation?) {
    }

}
