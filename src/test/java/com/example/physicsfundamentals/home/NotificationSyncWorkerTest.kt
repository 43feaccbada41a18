/*
 * Checks the background notification sync, both through the periodic work WorkManager runs and by
 * calling NotificationSyncWorker.doWork directly. The helpers read what the worker leaves behind:
 * notifications posted to Robolectric's NotificationManager, the last notified id in shared
 * preferences, and the device-token requests and devices StubSite records. The tests show that
 * each notice is posted once, that the last id stays put when fetching fails, that device
 * registration is retried on the next run, and that a run posts at most three notices while still
 * storing the highest id.
 */
package com.example.physicsfundamentals.home

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.physicsfundamentals.MainActivity
import com.example.physicsfundamentals.data.notification.NotificationHelper
import com.example.physicsfundamentals.data.notification.NotificationSyncManager
import com.example.physicsfundamentals.data.notification.NotificationSyncWorker
import com.example.physicsfundamentals.stubs.StubSite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 13: the background sync, from the periodic work MainActivity schedules to the system notifications. */
@RunWith(AndroidJUnit4::class)
class NotificationSyncWorkerTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read through Robolectric's shadow, which keeps every notification posted during the test.
     */
    private val posted: List<Notification>
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * Stays at 0 until a run records a notified id.
     */
    private val lastNotifiedId: Long
        get() = app.getSharedPreferences("physics_notification_prefs", Context.MODE_PRIVATE).getLong("last_notified_id", 0L)
    /**
     * Counts attempts, failed ones included, because StubSite logs every request address.
     */
    private val deviceRequests: Int get() = StubSite.requests.count { "device-token" in it }

    @Before
    fun site() {
        StubSite.start()
        StubSite.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Builds the worker with TestListenableWorkerBuilder and calls doWork at once, outside
     * WorkManager's scheduling.
     */
    private fun runWorkerOnce() = runBlocking { TestListenableWorkerBuilder<NotificationSyncWorker>(app).build().doWork() }

    /**
     * Robolectric's shadow PendingIntent gives back the Intent the notification's tap would send.
     */
    private fun tapIntent(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun periodicSyncPostsEachNewNoticeOnceAndRegistersTheDeviceOnce() {
        // The synchronous executor runs work on the calling thread once the test driver lets it
        // run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Two calls must still leave exactly one entry under the unique work name.
        NotificationSyncManager.startPeriodicSync(app)
        NotificationSyncManager.startPeriodicSync(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("physics_notification_sync_periodic").get()
        assertEquals(1, work.size)
        // The test driver reports every constraint of the queued work as met, so the work can run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.single().id)
        // Polls for up to 15 s until all three notices are posted, idling the main looper between
        // checks.
        val deadline = System.currentTimeMillis() + 15_000
        while (posted.size < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(3, posted.size)
        // 3 is the highest notice id, and exactly one device was registered.
        assertEquals(3L, lastNotifiedId)
        assertEquals(1, StubSite.devices.size)
        // Each notification's tap opens MainActivity with its target.
        val byId = posted.map(::tapIntent).associateBy { it.getLongExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, -1) }
        assertEquals(setOf(1L, 2L, 3L), byId.keys)
        assertEquals(MainActivity::class.java.name, byId.getValue(3L).component!!.className)
        // Notice 3 targets post 101 and notice 2 a lab address, the same targets Home's inbox
        // opens.
        assertEquals(101, byId.getValue(3L).getIntExtra(NotificationHelper.EXTRA_TARGET_ID, 0))
        assertEquals("${StubSite.url}simulator/projectile-motion-simulator/", byId.getValue(2L).getStringExtra(NotificationHelper.EXTRA_TARGET_URL))

        // The next run finds nothing new and does not register again.
        assertEquals(ListenableWorker.Result.success(), runWorkerOnce())
        assertEquals(3, posted.size)
        assertEquals(1, deviceRequests)
    }

    @Test
    fun failedSyncKeepsTheLastIdAndRetriesRegistrationNextTime() {
        // Both the notice fetch and registration fail, yet doWork still returns success.
        StubSite.failPaths("notifications", "device-token")
        assertEquals(ListenableWorker.Result.success(), runWorkerOnce())
        assertTrue(posted.isEmpty())
        // The last id keeps its default of 0, so the next run still treats every notice as new.
        assertEquals(0L, lastNotifiedId)
        assertTrue(StubSite.devices.isEmpty())

        StubSite.failPaths()
        runWorkerOnce()
        assertEquals(3, posted.size)
        assertEquals(3L, lastNotifiedId)
        assertEquals(1, StubSite.devices.size)
        // Two device-token requests were made: the failed one and the retry.
        assertEquals(2, deviceRequests)
    }

    @Test
    fun oneSyncPostsAtMostThreeNoticesYetStoresTheHighestId() {
        // With notices 4 and 5 added, StubSite holds five notices, all newer than the starting id
        // of 0.
        StubSite.addNotification(4, "Four")
        StubSite.addNotification(5, "Five")
        runWorkerOnce()
        // Only the three highest, 3, 4 and 5, are posted, yet the stored id moves to 5, so notices
        // 1 and 2 are never posted.
        assertEquals(listOf(3L, 4L, 5L), posted.map { tapIntent(it).getLongExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, -1) }.sorted())
        assertEquals(5L, lastNotifiedId)
        runWorkerOnce()
        // A second run finds nothing above 5 and posts nothing more.
        assertEquals(3, posted.size)
    }
}
