/*
 * Lazily builds one SimpleCache for ExoPlayer in the exoWtWMediaCache folder of the app's cache
 * directory and hands the same instance to every later caller. NoOpCacheEvictor never removes
 * entries, and the cache index is kept through an ExoDatabaseProvider.
 */
package com.obbevel.walkthewall

import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

object VideoCache {

    private var sDownloadCache: SimpleCache? = null

    fun getInstance() : SimpleCache {
        val context = WtWApp.getAppContext()

        if (sDownloadCache == null) {
            val downloadContentDirectory = File(context.cacheDir, "exoWtWMediaCache")
            val evictor = NoOpCacheEvictor()
            val databaseProvider = ExoDatabaseProvider(context)
            sDownloadCache = SimpleCache(downloadContentDirectory, evictor, databaseProvider)
        }

        return sDownloadCache!!
    }
}
