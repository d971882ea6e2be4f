/*
 * Clients bind through LocalBinder to get the service object and then call requestLocationUpdates.
 * That call registers the service as a GPS listener, starts it so it keeps running after they
 * unbind, and puts it in the foreground with an ongoing notification. Each fix arrives in
 * onLocationChanged and goes out as a local broadcast with ACTION_BROADCAST and the Location under
 * EXTRA_LOCATION. removeLocationUpdates undoes all three: listener, foreground state and running
 * service.
 */
package com.obbevel.walkthewall.location

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obbevel.walkthewall.NotificationHelper
import com.obbevel.walkthewall.R

/**
 * Takes location updates from the framework's LocationManager and broadcasts each fix locally.
 * While tracking it is started and in the foreground, so the walk is counted in the background.
 */
class LocationUpdatesService : Service(), LocationListener {

    /**
     * Hands out the service instance itself, which works only for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    private val binder = LocalBinder()
    private lateinit var locationManager: LocationManager

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The channel is created here so it exists before requestLocationUpdates posts the
        // foreground notification.
        NotificationHelper().createNotificationChannel(this, NotificationManager.IMPORTANCE_LOW, false, CHANNEL_NAME, "Shows that your walk is being tracked")
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Starting does nothing by itself. If the system kills the service it is not recreated, so GPS
     * updates are registered again only by another requestLocationUpdates call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    /**
     * Throws SecurityException without the location permission, before anything is started.
     */
    fun requestLocationUpdates() {
        // At most one fix per 10 s, with no minimum distance between fixes.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, this)
        startService(Intent(this, LocationUpdatesService::class.java))
        val notification = NotificationCompat.Builder(this, "$packageName-$CHANNEL_NAME")
            .setContentTitle("Walk the Wall")
            .setContentText("Tracking your walk")
            .setSmallIcon(R.drawable.footprint)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    fun removeLocationUpdates() {
        locationManager.removeUpdates(this)
        // true also removes the notification.
        stopForeground(true)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        val intent = Intent(ACTION_BROADCAST)
        intent.putExtra(EXTRA_LOCATION, location)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    companion object {
        const val ACTION_BROADCAST = "com.obbevel.walkthewall.location.broadcast"
        const val EXTRA_LOCATION = "com.obbevel.walkthewall.location"
        private const val CHANNEL_NAME = "tracking"
        private const val NOTIFICATION_ID = 12345678
        private const val UPDATE_INTERVAL_MS = 10000L
    }
}
