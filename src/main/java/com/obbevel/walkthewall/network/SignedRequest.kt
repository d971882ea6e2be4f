/*
 * Pairs the upload address with the URL reported after a successful upload.
 */
package com.obbevel.walkthewall.network

data class SignedRequest(var signedRequest: String, var url: String)
