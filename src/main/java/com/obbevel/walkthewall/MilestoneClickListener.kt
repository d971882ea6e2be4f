/*
 * Plays the milestone video for the stage index given at construction whenever the bound view is
 * clicked.
 */
package com.obbevel.walkthewall

import android.view.View

class MilestoneClickListener(private val index: Int, private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.playMilestoneVideo(atStage = index)
    }
}
