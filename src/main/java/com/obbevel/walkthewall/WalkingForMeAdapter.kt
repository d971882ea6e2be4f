/*
 * Binds a list of WalkingForMe entries into RecyclerView cells that show a title, text and either
 * a video or a photo. Entries whose media URL ends in .mp4 get a new ExoPlayer on each bind,
 * reading through the shared VideoCache so repeat views avoid refetching. Other URLs are loaded
 * into an ImageView by Glide with a spinner placeholder. Each player is stopped and released when
 * its holder is recycled, so bind and recycle must stay paired.
 */
package com.obbevel.walkthewall

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.obbevel.walkthewall.network.WalkingForMe

class WalkingForMeAdapter(private val contents: ArrayList<WalkingForMe>) : RecyclerView.Adapter<WalkingmeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalkingmeViewHolder {
        val inflater = LayoutInflater.from(WtWApp.getAppContext())
        val view = inflater.inflate(R.layout.walkingforme_rv_cell, parent, false)
        return WalkingmeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contents.size
    }

    override fun onBindViewHolder(holder: WalkingmeViewHolder, position: Int) {
        val context = WtWApp.getAppContext()
        val info = contents[position]

        // A null title or text leaves the holder's previous value in place, since holders are
        // reused across positions.
        info.title?.let {
            holder.title.text = it
        }
        info.text?.let {
            holder.text.text = it
        }
        info.mediaUrl?.let { mediaUrl ->
            var uri = Uri.parse(mediaUrl)

            // Only the suffix decides: ".../walk.mp4" goes to the player, while ".../walk.mp4?x=1"
            // or ".../photo.jpg" takes the image branch.
            if (mediaUrl.endsWith(".mp4")) {
                holder.playBtnImage.visibility = View.VISIBLE
                holder.photoImageView.visibility = View.GONE
                holder.playerView?.visibility = View.VISIBLE

                val player = ExoPlayerFactory.newSimpleInstance(
                    WtWApp.getAppContext(),
                    DefaultTrackSelector(),
                    DefaultLoadControl()
                )
                holder.playerView.player = player
                // On a cache miss, data is fetched over HTTP with the user agent "WtWExoplayer"
                // and stored in VideoCache.
                val cacheDataSourceFactory = CacheDataSourceFactory(VideoCache.getInstance(), DefaultHttpDataSourceFactory("WtWExoplayer"))
                val mediaSource = ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(uri)

                player.prepare(mediaSource)

                // seek 5 ms in
                player.seekTo(5)
                holder.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)

                // Tapping the video toggles playback; the play icon is shown while paused and
                // hidden while playing.
                holder.playerView.videoSurfaceView?.setOnClickListener { view ->
                    if (player.isPlaying) {
                        player.playWhenReady = false
                        holder.playBtnImage.visibility = View.VISIBLE
                    } else {
                        player.playWhenReady = true
                        holder.playBtnImage.visibility = View.GONE
                    }
                }
            } else { // image
                holder.playBtnImage.visibility = View.GONE
                holder.photoImageView.visibility = View.VISIBLE

                holder.playerView?.visibility = View.GONE

                // The spinner animates until Glide replaces it with the image, or with error_image
                // if loading fails.
                val circularProgressDrawable = CircularProgressDrawable(context)
                circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT)
                circularProgressDrawable.start()
                info.mediaUrl?.let { url ->
                    Glide.with(context)
                        .load(url)
                        .apply(RequestOptions()
                            .placeholder(circularProgressDrawable)
                            .error(R.drawable.error_image))
                        .into(holder.photoImageView)
                }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Releases the player created in onBindViewHolder and clears the view's reference, so the
     * recycled holder carries no player into its next bind.
     */
    override fun onViewRecycled(holder: WalkingmeViewHolder) {
        val exoPlayer = holder.playerView.player
        exoPlayer?.let { player ->
            player.stop()
            player.release()
        }
        holder.playerView.player = null

        super.onViewRecycled(holder)
    }
}
