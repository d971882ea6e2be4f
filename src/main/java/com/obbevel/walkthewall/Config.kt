package com.obbevel.walkthewall

object Config {
    /**
     * Both base URLs end with a slash.
     */
    const val SERVERURL = "https://api.server.example/api/v1/"
    const val FUNDRAZRURL = "https://api.fundrazr.com/v1/"

}
