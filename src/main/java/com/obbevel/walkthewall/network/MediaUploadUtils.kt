/*
 * Uploads a local photo or video by first asking the app server for a signed upload link, then
 * sending the file bytes straight to that link with an HTTPS PUT. upload requests the link, and
 * its Retrofit response handler hands off to a doAsync background thread. There, processUploadLink
 * runs the blocking upload and turns the HTTP status into onSuccess with the public url or into
 * onServerFailure. A transport failure while getting the link goes to onFailure instead, so
 * callers can tell the two kinds of failure apart.
 */
package com.obbevel.walkthewall.network

import android.util.Log
import java.io.FileInputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object MediaUploadUtils {
    fun upload(localMediaUrl: String, isVideo: Boolean, callback: MediaUploadCallback) {
        NetworkUtils.getMediaUploadLink(isVideo, object : Callback<SignedRequest> {
            override fun onResponse(call: Call<SignedRequest>, response: Response<SignedRequest>) {
                // The upload below blocks on network I/O, so the work moves off the thread that
                // delivered the Retrofit response.
                doAsync {
                    Log.i("Upload", "NOW!!!")
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body();
                        body?.let {
                            processUploadLink(it, localMediaUrl, isVideo, callback)
                        }
                    } else {
                        Log.e("Upload Media", "Uploading Media failed to server");

                        callback.onServerFailure(Exception("Could not get upload link from server for S3 Media"))
                    }
                }
            }

            override fun onFailure(call: Call<SignedRequest>, t: Throwable) {
                Log.e("Upload Media", "Getting url link failed on server: ${t.message}");

                callback.onFailure(Exception("Could not get upload link from server for S3, server returned an error: ${t.message}"))
            }
        })
    }

    fun processUploadLink(uploadLink: SignedRequest, localMediaUrl: String, isVideo: Boolean, callback: MediaUploadCallback) {
        // signedRequest is the address the bytes are sent to, while url is the separate value
        // handed to onSuccess once the upload is accepted.
        val responseCode = uploadImageToS3(localMediaUrl,
            URL(uploadLink.signedRequest), isVideo)

        Log.e("S3 Upload", "Returned $responseCode")

        // any 2xx status counts as a successful upload
        if (responseCode > 199 && responseCode < 300) {
            callback.onSuccess(uploadLink.url)
        } else {
            callback.onServerFailure(Exception("Could not upload image to S3"))
        }
    }

    /**
     * Returns the HTTP status, or 500 when anything throws, so processUploadLink treats an
     * exception the same way as a rejected upload.
     */
    private fun uploadImageToS3(path: String, url: URL, isVideo: Boolean): Int {
        return try {
            val httpCon =
                url.openConnection() as HttpsURLConnection
            httpCon.doOutput = true
            httpCon.requestMethod = "PUT"

            // The Content-Type comes only from isVideo, not from the file itself.
            if (isVideo) {
                httpCon.setRequestProperty("Content-Type", "video/mp4")
            } else {
                httpCon.setRequestProperty("Content-Type", "image/jpeg")
            }

            // Both streams are closed whether the copy finishes or throws.
            httpCon.outputStream.use { out ->
                FileInputStream(path).use { fis ->
                    val bytes = ByteArray(1024)
                    // Copies in 1024-byte chunks: a 2500-byte file reads 1024, 1024 and 452 bytes,
                    // then read returns -1 and the loop ends.
                    var read = fis.read(bytes)
                    while (read != -1) {
                        out.write(bytes, 0, read)
                        read = fis.read(bytes)
                    }

                    out.flush()
                }
            }

            // Reading responseCode after the output stream is closed sends the request and waits
            // for the reply; the return below reads the same value again.
            Log.i("uploadImageToS3", "response code: ${httpCon.responseCode}")

            httpCon.responseCode
        } catch (e: Exception) {
            Log.e("uploadImageToS3", "Exception $e")
            // any failure is reported as a server error
            500
        }
    }
}
