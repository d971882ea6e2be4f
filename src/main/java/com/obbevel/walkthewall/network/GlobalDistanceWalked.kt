/*
 * Wraps a single Double holding a global walked distance.
 */
package com.obbevel.walkthewall.network

data class GlobalDistanceWalked(
    val globaldistancemeters: Double
)
