/*
 * Upload result callback: success yields a URL string, and two separate methods report failures.
 */
package com.obbevel.walkthewall.network

interface MediaUploadCallback {
    fun onFailure(reason: Throwable)

    fun onSuccess(s3Url: String)

    fun onServerFailure(reason: Throwable)
}
