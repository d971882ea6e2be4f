/*
 * Holds two URLs and an `object` string, backticked since object is a Kotlin keyword.
 */
package com.obbevel.walkthewall.network

data class Media(val video_url: String, val image_url: String, val `object`: String)
