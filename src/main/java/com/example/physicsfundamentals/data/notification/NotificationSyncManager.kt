/*
 * Polls the content server for notifications, posts system alerts for items newer than the last
 * one alerted, and keeps read state, all in one SharedPreferences file. startPeriodicSync
 * schedules NotificationSyncWorker, which calls performNotificationSync. That call ensures the
 * channel, registers the device once, fetches the list, posts new items through NotificationHelper
 * and advances the stored high-water id. The mark methods store read ids separately, and these are
 * merged into the returned list as isRead, independently of which items were alerted.
 */
package com.example.physicsfundamentals.data.notification

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.example.physicsfundamentals.data.model.AppNotification
import com.example.physicsfundamentals.data.model.RegisterTokenRequest
import com.example.physicsfundamentals.data.network.WordPressApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NotificationSyncManager {

    private const val SYNC_WORK_NAME = "physics_notification_sync_periodic"
    /**
     * Highest notification id seen so far; items at or below it are never alerted again.
     */
    private const val KEY_LAST_NOTIFIED_ID = "last_notified_id"
    private const val KEY_READ_NOTIFICATIONS = "read_notification_ids"
    private const val KEY_DEVICE_TOKEN_REGISTERED = "device_token_registered"
    private const val PREFS_NAME = "physics_notification_prefs"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Start periodic notification sync using WorkManager.
     * Runs every 15 minutes (minimum interval allowed by WorkManager).
     */
    fun startPeriodicSync(context: Context) {
        // Runs only while a network connection is available, since each run calls the server.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = PeriodicWorkRequest.Builder(
            NotificationSyncWorker::class.java,
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // With KEEP, later calls leave an already scheduled sync and its timing unchanged instead
        // of restarting it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SYNC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    /**
     * Perform a one-shot sync + show new notifications.
     * Returns the list of all notifications from the server.
     */
    suspend fun performNotificationSync(context: Context): List<AppNotification> {
        // Network and preference work runs on the IO dispatcher, so callers on the main thread are
        // not blocked.
        return withContext(Dispatchers.IO) {
            try {
                // 1. Ensure notification channel exists
                NotificationHelper.createNotificationChannel(context)

                // 2. Register device token if not done
                registerDeviceIfNeeded(context)

                // 3. Fetch notifications from WordPress
                val response = WordPressApi.service.getNotifications()

                // An unsuccessful response or an empty list returns early and leaves the stored
                // last id unchanged.
                if (!response.success) return@withContext emptyList()

                val notifications = response.notifications
                if (notifications.isEmpty()) return@withContext emptyList()

                // 4. Determine which notifications are new
                val prefs = getPrefs(context)
                // The default of 0 makes the first sync treat every positive id as new.
                val lastNotifiedId = prefs.getLong(KEY_LAST_NOTIFIED_ID, 0L)
                val readIds = getReadNotificationIds(context)

                var newMaxId = lastNotifiedId
                val newNotifications = mutableListOf<AppNotification>()

                // Example: a stored id of 10 and server ids [12, 9, 11] give new items [12, 11]
                // and a newMaxId of 12, in the server's order.
                for (notification in notifications) {
                    if (notification.id > lastNotifiedId) {
                        newNotifications.add(notification)
                    }
                    if (notification.id > newMaxId) {
                        newMaxId = notification.id
                    }
                }

                // 5. Show push notifications for new items
                for (notification in newNotifications.take(3)) {
                    // at most 3 per sync
                    NotificationHelper.showNotification(context, notification)
                }

                // 6. Update last notified ID
                if (newMaxId > lastNotifiedId) {
                    // The id advances past all new items, including any beyond the three shown, so
                    // those items are not alerted in a later sync.
                    prefs.edit().putLong(KEY_LAST_NOTIFIED_ID, newMaxId).apply()
                }

                // 7. Return notifications with read state applied
                notifications.map { notif ->
                    notif.copy(isRead = notif.id in readIds)
                }
            } catch (e: Exception) {
                // Any failure, whether network or parsing, is logged and yields an empty list, so
                // callers see the same result as when there is nothing to show.
                Log.e("NotificationSyncManager", "Sync error: ${e.message}")
                emptyList()
            }
        }
    }

    /** Get set of read notification IDs from SharedPreferences */
    fun getReadNotificationIds(context: Context): Set<Long> {
        val prefs = getPrefs(context)
        val ids = prefs.getStringSet(KEY_READ_NOTIFICATIONS, emptySet()) ?: emptySet()
        // Stored strings that do not parse as Long are dropped.
        return ids.mapNotNull { it.toLongOrNull() }.toSet()
    }

    /** Mark single notification as read */
    fun markNotificationAsRead(context: Context, notificationId: Long) {
        val current = getReadNotificationIds(context).toMutableSet()
        current.add(notificationId)
        // SharedPreferences holds only string sets, so ids round-trip through toString and
        // toLongOrNull. A fresh set is written rather than the one getStringSet returned.
        val asStrings = current.map { it.toString() }.toSet()
        getPrefs(context).edit().putStringSet(KEY_READ_NOTIFICATIONS, asStrings).apply()
    }

    /** Mark all given notifications as read */
    fun markAllNotificationsAsRead(context: Context, notificationIds: List<Long>) {
        val current = getReadNotificationIds(context).toMutableSet()
        current.addAll(notificationIds)
        val asStrings = current.map { it.toString() }.toSet()
        getPrefs(context).edit().putStringSet(KEY_READ_NOTIFICATIONS, asStrings).apply()
    }

    /** Register a device token with the WordPress server */
    private suspend fun registerDeviceIfNeeded(context: Context) {
        try {
            val prefs = getPrefs(context)
            // Once a registration succeeds, the flag stays set and the server is never called
            // again from here.
            if (prefs.getBoolean(KEY_DEVICE_TOKEN_REGISTERED, false)) return

            // Use Android ID as the device token
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "android_${System.currentTimeMillis()}"

            // If ANDROID_ID is null, the token is time-based and differs on each attempt until one
            // succeeds. deviceId embeds at most the token's first 16 characters.
            val tokenRequest = RegisterTokenRequest(
                token = androidId,
                deviceId = "device_token_${androidId.take(16)}",
                platform = "android"
            )

            val response = WordPressApi.service.registerDeviceToken(tokenRequest)
            // Only a successful response sets the flag; an unsuccessful one leaves registration to
            // the next sync.
            if (response.success) {
                prefs.edit().putBoolean(KEY_DEVICE_TOKEN_REGISTERED, true).apply()
            }
        } catch (_: Exception) {
            // Silently fail — retry next sync
        }
    }
}
