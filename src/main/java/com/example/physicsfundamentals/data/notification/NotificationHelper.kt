/*
 * Turns a server content item into a posted high-priority system notification whose tap reopens
 * MainActivity carrying the item's id, type, target and title as extras. showNotification calls
 * createNotificationChannel first, so the channel named by CHANNEL_ID exists before anything is
 * posted. It then builds the tap PendingIntent, prefixes the title with a type emoji and posts
 * through NotificationManagerCompat. The object holds only constants, so its calls share no state.
 */
package com.example.physicsfundamentals.data.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.physicsfundamentals.MainActivity
import com.example.physicsfundamentals.R
import com.example.physicsfundamentals.data.model.AppNotification

object NotificationHelper {

    /**
     * The channel and every builder use this same ID; on Android 8+ a notification only shows if
     * its channel ID names a created channel.
     */
    const val CHANNEL_ID = "physics_content_channel"
    const val CHANNEL_NAME = "New Content & Updates"
    const val CHANNEL_DESC = "Instant notifications when new blogs, simulators, games, calculators, or quizzes are published"

    /** Intent extras */
    const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    const val EXTRA_NOTIFICATION_TYPE = "extra_notification_type"
    const val EXTRA_TARGET_ID = "extra_target_id"
    const val EXTRA_TARGET_URL = "extra_target_url"
    const val EXTRA_TITLE = "extra_title"

    /**
     * Create the notification channel (required for Android 8+).
     * Safe to call multiple times; only creates once.
     */
    fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26. On older versions nothing is created here, and the
        // builder's priority and defaults decide how the alert behaves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESC
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Show a notification for new content.
     * @param notification The notification data from the server.
     */
    fun showNotification(context: Context, notification: AppNotification) {
        createNotificationChannel(context)

        // Build PendingIntent for tapping the notification
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context, such as a worker's, start the activity.
            // CLEAR_TOP reuses an existing MainActivity by finishing the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_NOTIFICATION_ID, notification.id)
            putExtra(EXTRA_NOTIFICATION_TYPE, notification.type)
            putExtra(EXTRA_TARGET_ID, notification.targetId ?: 0)
            putExtra(EXTRA_TARGET_URL, notification.targetUrl ?: "")
            putExtra(EXTRA_TITLE, notification.title)
        }

        // The per-notification request code keeps PendingIntents for different items apart. Their
        // Intents otherwise match, and FLAG_UPDATE_CURRENT would overwrite one item's extras with
        // another's. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notification.id.toInt(), // unique request code per notification
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Choose emoji based on type
        val typeEmoji = when (notification.type.lowercase()) {
            "blog", "article" -> "📝"
            "simulator" -> "🔬"
            "game" -> "🎮"
            "calculator" -> "🧮"
            "quiz" -> "🎯"
            else -> "⚛️"
        }

        // A title that already starts with any of the type emoji is kept as is, so it is not
        // prefixed twice. For example, type "Quiz" lowercases to "quiz", and title "Kinematics"
        // becomes "🎯 Kinematics".
        val displayTitle = if (notification.title.startsWith(typeEmoji) || notification.title.startsWith("⚛️") ||
            notification.title.startsWith("📝") || notification.title.startsWith("🔬") ||
            notification.title.startsWith("🎮") || notification.title.startsWith("🧮") ||
            notification.title.startsWith("🎯")) {
            notification.title
        } else {
            "$typeEmoji ${notification.title}"
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayTitle)
            .setContentText(notification.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        try {
            // A non-positive id falls back to the current time modulo 100000, a value from 0 to
            // 99999, so the notification still posts under some id.
            val notificationId = if (notification.id > 0) notification.id else System.currentTimeMillis() % 100000
            NotificationManagerCompat.from(context).notify(notificationId.toInt(), builder.build())
        } catch (e: SecurityException) {
            // A SecurityException, as when notification permission is not granted, is only logged,
            // so the sync that called this carries on normally.
            Log.w("NotificationHelper", "Notification permission not granted: ${e.message}")
        } catch (e: Throwable) {
            Log.e("NotificationHelper", "Failed to show notification: ${e.message}")
        }
    }
}
