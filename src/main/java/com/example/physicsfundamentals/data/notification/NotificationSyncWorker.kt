/*
 * Background worker that WorkManager runs on the periodic schedule set by NotificationSyncManager,
 * handing each run to performNotificationSync.
 */
package com.example.physicsfundamentals.data.notification

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * An exception reaching here asks WorkManager to retry; otherwise the run reports success,
     * whatever the sync returned.
     */
    override suspend fun doWork(): Result {
        return try {
            NotificationSyncManager.performNotificationSync(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e("NotificationSyncWorker", "Error during notification sync: ${e.message}")
            Result.retry()
        }
    }
}
