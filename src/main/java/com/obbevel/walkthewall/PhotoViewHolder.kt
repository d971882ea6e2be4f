/*
 * Holds one photo cell's view and finds its image view once, when the holder is created, so each
 * bind can reuse it.
 */
package com.obbevel.walkthewall

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

class PhotoViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
    val photoImageView = viewItem.findViewById<ImageView>(R.id.photoImageView)
}
