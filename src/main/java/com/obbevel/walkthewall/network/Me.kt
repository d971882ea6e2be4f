/*
 * Holds one user profile; registered is an Int, every other field a String.
 */
package com.obbevel.walkthewall.network

data class Me(
    val first_name: String,
    val last_name: String,
    val registered: Int,
    val profile_url: String,
    val id: String,
    val email: String,
    val image_url: String
)
