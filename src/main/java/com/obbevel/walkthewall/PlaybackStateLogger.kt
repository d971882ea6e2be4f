/*
 * Writes each ExoPlayer playback-state change, as its raw integer state, to the debug log under
 * the Exoplayer tag; only the state-change callback is overridden.
 */
package com.obbevel.walkthewall

import android.util.Log

import com.google.android.exoplayer2.analytics.AnalyticsListener

class PlaybackStateLogger : AnalyticsListener {
    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        Log.d("Exoplayer","AnalyticsListener -> playbackState = " + playbackState )
    }

}
