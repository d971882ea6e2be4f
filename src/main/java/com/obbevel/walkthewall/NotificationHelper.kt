/*
 * Registers a notification channel with the system on Android O and later, and does nothing on
 * older versions.
 */
package com.obbevel.walkthewall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationHelper {

    fun createNotificationChannel(context: Context, importance: Int, showBadge: Boolean, name: String, description: String) {

        // Notification channels exist only on Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The ID joins the package name and the channel name, so calling again with the same
            // name targets the same channel ID.
            val channelId = "${context.packageName}-${name}"
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            channel.setShowBadge(showBadge)

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
