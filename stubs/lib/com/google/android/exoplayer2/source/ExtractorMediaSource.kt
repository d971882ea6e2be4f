// Stand-in for ExoPlayer's ExtractorMediaSource, which 2.14.2 no longer has: hands on to ProgressiveMediaSource.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

object ExtractorMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }
}
