/*
 * Immutable entry pairing a title and body text with one media URL.
 */
package com.obbevel.walkthewall.network

data class WalkingForMe(val title: String, val text: String, val mediaUrl: String) {

}
