/*
 * Reacts to the outcome of a media upload by hiding the progress view and, for videos, telling the
 * activity which VideoUploadStatus dialog to show. Work begins on a background thread through
 * Anko's doAsync, and view changes are posted to the UI thread. On a video success the uploaded S3
 * URL is attached to the story of the first fundraiser in the activity's allStats, with the
 * progress view shown again while that request runs. If allStats is missing or has no fundraisers,
 * the activity is told there are no sponsors instead.
 */
package com.obbevel.walkthewall

import android.util.Log
import android.view.View

import com.obbevel.walkthewall.network.MediaUploadCallback
import com.obbevel.walkthewall.network.NetworkUtils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadCallback(private val activity: MainActivity, private val isVideo: Boolean) : MediaUploadCallback {

    /**
     * The progress view is hidden first; for a video it is shown again during the story update and
     * hidden once that request answers.
     */
    override fun onSuccess(s3Url: String) {
        doAsync {
            Log.i("Upload media", "Uploading media isSuccessful to server")
            activity.runOnUiThread {
                Animations.animateView(
                    activity.findViewById<View>(R.id.progressView),
                    View.GONE,
                    1f,
                    200
                )
            }

            if (isVideo) {
                // A null allStats also counts as empty here, so stats that were never loaded lead
                // to noFundrazrSponsors.
                if (activity.allStats?.fundraisers.isNullOrEmpty()) {
                    activity.runOnUiThread {
                        activity.shouldShareSocialMediaDialog(
                            MainActivity.VideoUploadStatus.noFundrazrSponsors
                        )
                    }
                    return@doAsync
                }

                // Only the first fundraiser's campaign receives the story update.
                val fundraiser = activity.allStats?.fundraisers?.get(0) ?: return@doAsync

                activity.runOnUiThread {
                    Animations.animateView(
                        activity.findViewById<View>(R.id.progressView),
                        View.VISIBLE,
                        1f,
                        200
                    )

                }

                // Sends a fixed caption, the new S3 URL and a fixed thumbnail address for that
                // campaign.
                NetworkUtils.updateStoryMedia(fundraiser.campaign_id, "I completed Walk the Wall!", s3Url, "https://assets.example/story-thumbnail.jpg", object : Callback<Void> {

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        activity.runOnUiThread {
                            Animations.animateView(
                                activity.findViewById<View>(R.id.progressView),
                                View.GONE,
                                1f,
                                200
                            )
                            // A reply that is not successful leads to fundrazrFailure, the same
                            // outcome as a network error in onFailure below.
                            if (response.isSuccessful) {
                                Log.i(activity.TAG, "updateMyDistance updated")

                                activity.shouldShareSocialMediaDialog(
                                    MainActivity.VideoUploadStatus.succesfull
                                )
                            } else {
                                Log.e(activity.TAG, "Error updateStoryMedia")
                                activity.shouldShareSocialMediaDialog(
                                    MainActivity.VideoUploadStatus.fundrazrFailure
                                )
                            }
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.e(activity.TAG, "updateStoryMedia failed" + t.message)
                        activity.runOnUiThread {
                            Animations.animateView(
                                activity.findViewById<View>(R.id.progressView),
                                View.GONE,
                                1f,
                                200
                            )

                            activity.shouldShareSocialMediaDialog(
                                MainActivity.VideoUploadStatus.fundrazrFailure
                            )
                        }
                    }

                })
            } else {
                // Photo uploads only need the progress view hidden, and no dialog follows.
                activity.runOnUiThread {
                    Animations.animateView(
                        activity.findViewById<View>(R.id.progressView),
                        View.GONE,
                        1f,
                        200
                    )
                }
            }
        }
    }

    /**
     * The storage upload failed: the progress view is hidden with 0f passed instead of 1f, and a
     * video reports s3Failure.
     */
    override fun onFailure(reason: Throwable) {
        doAsync {
            uiThread {
                Log.e("Upload media", "Uploading media failed to server" + reason?.message)
                Animations.animateView(
                    activity.findViewById<View>(R.id.progressView),
                    View.GONE,
                    0f,
                    200
                )
            }
        }
        if (isVideo) {
            activity.shouldShareSocialMediaDialog(MainActivity.VideoUploadStatus.s3Failure)
        }
    }

    /**
     * Handled like onFailure, except that the s3Failure dialog is posted to the UI thread.
     */
    override fun onServerFailure(reason: Throwable) {
        doAsync {
            uiThread {
                Log.e("Upload media", "Uploading media failed to server" + reason?.message)
                Animations.animateView(
                    activity.findViewById<View>(R.id.progressView),
                    View.GONE,
                    0f,
                    200
                )
            }
        }
        if (isVideo) {
            activity.runOnUiThread { activity.shouldShareSocialMediaDialog(MainActivity.VideoUploadStatus.s3Failure) }
        }
    }

}
