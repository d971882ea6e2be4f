/*
 * Holds one photo entry from the photo lists: just its URL.
 */
package com.obbevel.walkthewall.network

data class Photo(val photoUrl: String)
