/*
 * Holds one fundraiser record as plain fields; the contribution count is stored as a Double, like
 * the raised total.
 */
package com.obbevel.walkthewall.network

data class Fundraiser(
    val user_id: String,
    val created: String,
    val name: String,
    val email: String,
    val team_name: String,
    val team_url: String,
    val campaign_id: String,
    val role: String,
    val currency: String,
    val referred_total_raised: Double,
    val referred_contribution_count: Double,
    val id: String
)
