// Stand-in for ExoPlayer's ExoPlayerFactory, which 2.14.2 no longer has: hands on to SimpleExoPlayer.Builder.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: TrackSelector, loadControl: LoadControl): SimpleExoPlayer =
        SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
}
