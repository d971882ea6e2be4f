/*
 * Shows a list of photos in a RecyclerView, inflating one cell per item from photo_rv_cell and
 * loading each photo's URL into that cell's image view with Glide.
 */
package com.obbevel.walkthewall

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obbevel.walkthewall.network.Photo

import java.util.ArrayList

class PhotosAdapter(
    val photos: ArrayList<Photo>
) : RecyclerView.Adapter<PhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        // Inflates with the application context instead of the parent's, and passes false so the
        // RecyclerView attaches the view itself.
        val view = LayoutInflater.from(WtWApp.getAppContext()).inflate(
            R.layout.photo_rv_cell,
            parent,
            false
        )
        return PhotoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return photos.size
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]

        WtWApp.getAppContext().let {
            // A new spinning progress drawable is built on every bind and serves as Glide's
            // placeholder until the image arrives; failed loads show error_image.
            val circularProgressDrawable = CircularProgressDrawable(it)
            circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT)
            circularProgressDrawable.start()

            // Photos with a null photoUrl are skipped, and no load is started for them.
            photo.photoUrl?.let { url ->
                Glide.with(it)
                    .load(url)
                    .apply(
                        RequestOptions()
                            .placeholder(circularProgressDrawable)
                            .error(R.drawable.error_image)
                    )
                    .into(holder.photoImageView)
            }
        }
    }
}
