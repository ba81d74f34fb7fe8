/*
 * Builds the two notifications for the monitoring service, both on one low-importance channel: an
 * ongoing one with open-app and stop actions, and a dismissible completion one. Each builder calls
 * ensureChannel first, so callers need no setup step before building.
 */
package com.torbenix.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.torbenix.MainActivity
import com.torbenix.R

/**
 * Builds the ongoing foreground notification for [MonitorService]. It is a pure builder so the service
 * can post updates; the channel is created lazily.
 */
object MonitorNotification {

    const val CHANNEL_ID = "torbenix_monitor"
    const val NOTIFICATION_ID = 4201

    fun ensureChannel(context: Context) {
        // If the notification manager is unavailable, no channel is created, but the builders
        // still go on and target CHANNEL_ID.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when none exists with this id, so this call never resets an
        // existing channel's name or description.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.monitor_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.monitor_channel_desc) }
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * The events count is passed as the format argument of the notification text string.
     */
    fun build(context: Context, events: Int): Notification {
        ensureChannel(context)
        // Request code 0 with an equal intent here and in buildComplete means both resolve to the
        // same PendingIntent; FLAG_IMMUTABLE keeps the receiving side from altering it.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps the stop PendingIntent distinct from the open-app one at code 0.
        val stopAction = PendingIntent.getService(
            context,
            1,
            MonitorService.stopIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        @Suppress("DEPRECATION")
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.monitor_notification_title))
            .setContentText(context.getString(R.string.monitor_notification_text, events))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(Notification.Action.Builder(null, context.getString(R.string.monitor_stop), stopAction).build())
            .build()
    }

    /** Notification shown when a monitoring run has completed. */
    fun buildComplete(context: Context, events: Int): Notification {
        ensureChannel(context)
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        @Suppress("DEPRECATION")
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.monitor_complete_title))
            .setContentText(context.getString(R.string.monitor_complete_text, events))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(false)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
    }
}
