/*
 * Holds one story post: campaign_id, message, post_as and a Media array.
 */
package com.obbevel.walkthewall.network

data class StoryMediaData(val campaign_id: String, val message: String, val post_as: String, val media: Array<Media>)
