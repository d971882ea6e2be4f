package com.obbevel.walkthewall

import android.app.Application
import android.content.Context

/**
 * The application; keeps its context for the classes that have none of their own.
 */
class WtWApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext
    }
}
