/*
 * Saves a bitmap as a JPEG in the app's external pictures folder, opens the share chooser for it
 * and reports the result through ShareCallback. The bitmap is either fetched from a URL with Glide
 * or given directly; each path runs in an AsyncTask and ends in commonSaveAndShare. Tasks hold the
 * context only weakly, so if it has been collected nothing is saved, shared or reported.
 */
package com.obbevel.walkthewall

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ImageShare {
    companion object {

        fun shareImageFromUrl(context: Context, url: String, callback: ShareCallback) {
            DownloadSaveAndShareImageTask(context, callback).execute(url)
        }

        fun shareImageFromImage(context: Context, image: Bitmap, callback: ShareCallback) {
            SaveAndShareImageTask(context, image, callback).execute()
        }

        /**
         * Writes the file, builds an ACTION_SEND intent carrying the file's content URI, and
         * starts it; any exception along the way, such as a failed write, calls failure() instead
         * of success().
         */
        private fun commonSaveAndShare(context: WeakReference<Context>, image: Bitmap, callback: ShareCallback?) {
            val localContext = context.get()
            if (localContext != null) {
                try {
                    val dirPath = WtWApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    // The millisecond timestamp gives each share its own file name, so earlier
                    // files are not overwritten.
                    val file = File(dirPath, "share_image_" + System.currentTimeMillis() + ".jpg")
                    val bmpUri = FileProvider.getUriForFile(localContext, "com.chinaconcern.walkthewall.fileprovider", file)
                    // Quality 100 is the highest JPEG quality; use closes the stream even if
                    // compress throws.
                    FileOutputStream(file).use { fos ->
                        image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                    }

                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                    shareIntent.type = "image/*"
                    localContext.startActivity(shareIntent)
                    Log.i("ImageShare", "Sent share intent")

                    if (callback != null) {
                        callback.success()
                    }

                } catch (ex: Exception) {
                    Log.i("ImageShare", "Failed to save image: " + ex.message)
                    if (callback != null) {
                        callback.failure()
                    }
                }

            }

        }

    }

    class DownloadSaveAndShareImageTask(context: Context, callback: ShareCallback) : AsyncTask<String, Void, Unit>() {
        private val mContext: WeakReference<Context> = WeakReference(context)
        private val mCallback: ShareCallback? = callback
        override fun doInBackground(vararg params: String?) {
            val url = params[0]

            // Skips both Glide caches, so every share loads the image anew.
            val options = RequestOptions()
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            val mContextLocal = mContext.get()
            if (mContextLocal != null) {
                val image = try {
                    // submit().get() blocks this background thread until the bitmap is loaded or
                    // the load fails.
                    Glide.with(mContextLocal).asBitmap().load(url).apply(options).submit().get()
                } catch (ex: Exception) {
                    // On a failed load, failure() is reported and nothing is written or shared.
                    mCallback?.failure()
                    return
                }
                commonSaveAndShare(mContext, image, mCallback)
            }
        }
    }

    /**
     * Runs only the save and share step off the main thread; execute() is called with no
     * parameters.
     */
    class SaveAndShareImageTask(context: Context, image: Bitmap, callback: ShareCallback) : AsyncTask<String, Void, Unit>() {
        private val mContext: WeakReference<Context> = WeakReference(context)
        private val mCallback: ShareCallback? = callback
        private val mImage: Bitmap = image
        override fun doInBackground(vararg params: String?) {
            commonSaveAndShare(mContext, mImage, mCallback)
        }
    }

    /**
     * Both methods are called on the task's background thread, not the main thread.
     */
    interface ShareCallback {
        fun success()
        fun failure()
    }
}
