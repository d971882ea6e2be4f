package com.obbevel.walkthewall

object Config {
    /**
     * Both base URLs end with a slash. Each is read once from a system property, the given URL
     * being the default.
     */
    val SERVERURL: String = System.getProperty("walkthewall.serverUrl") ?: "https://api.server.example/api/v1/"
    val FUNDRAZRURL: String = System.getProperty("walkthewall.fundrazrUrl") ?: "https://api.fundrazr.com/v1/"

}
