/*
 * Holds one milestone from the server list: its stage, a video link and a changeable buzz flag.
 */
package com.obbevel.walkthewall.network

data class Milestone(val milestoneStage: Int,
                     val videoUrl: String,
                     var shouldBuzz: Boolean = false)
