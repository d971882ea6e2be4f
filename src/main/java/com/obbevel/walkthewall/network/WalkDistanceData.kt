/*
 * Mutable pair of a walked distance in meters and a date string.
 */
package com.obbevel.walkthewall.network

data class WalkDistanceData(var distanceWalkedMeters: Double, var walkDate:String)
