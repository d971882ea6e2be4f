/*
 * Caches one list row's views, each looked up once by id when the holder is built, so binding code
 * can fill the photo, video player, play button and texts without searching again.
 */
package com.obbevel.walkthewall

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ui.PlayerView

class WalkingmeViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val photoImageView: ImageView = view.findViewById(R.id.wfm_photo)
    var playerView: PlayerView = view.findViewById(R.id.wfm_video)
    var playBtnImage: ImageView = view.findViewById(R.id.playWfmImage)
    var title: TextView = view.findViewById(R.id.wfm_title)
    var text: TextView = view.findViewById(R.id.wfm_text)
}
