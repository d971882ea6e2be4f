/*
 * Pairs an Int image value with text; equality is by reference.
 */
package com.obbevel.walkthewall.network

class GlobalMetric(val image: Int, val text: String)
