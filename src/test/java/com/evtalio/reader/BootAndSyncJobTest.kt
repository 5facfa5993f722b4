package com.evtalio.reader

import android.Manifest
import android.app.Application
import android.app.job.JobInfo
import android.content.Intent
import org.junit.After
import com.evtalio.stubs.library
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootAndSyncJobTest {
    private val support = AccountTestSupport()
    private val context = support.context
    private val scheduler = BackgroundJobs.scheduler(context)
    /**
     * The three job ids that a signed-in boot must schedule and a signed-out update must cancel.
     * Push registration is checked separately because it stays unscheduled here.
     */
    private val ids = listOf(AccountSyncScheduler.PERIODIC_ID, AppReleaseScheduler.PERIODIC_JOB_ID, ReleaseAlertScheduler.PERIODIC_JOB_ID)

    @After fun stop() = support.stop()

    @Test
    fun bootSchedulesTheSignedInAccountsJobsAndAnUpdateWithoutASessionCancelsThem() {
        val owner = support.signIn().user.id
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Scheduling happens off the test thread, so the test polls until every id has a pending
        // job.
        BackgroundJobs.await { ids.all { scheduler.getPendingJob(it) != null } }

        val sync = scheduler.getPendingJob(AccountSyncScheduler.PERIODIC_ID)!!
        // 900_000 ms is fifteen minutes between syncs.
        assertEquals(900_000L, sync.intervalMillis)
        assertTrue(sync.isPersisted)
        val update = scheduler.getPendingJob(AppReleaseScheduler.PERIODIC_JOB_ID)!!
        assertEquals(support.base, update.extras.getString(AppReleaseScheduler.EXTRA_ENDPOINT))
        assertEquals(AppReleaseScheduler.ownerKey(owner), update.extras.getString(AppReleaseScheduler.EXTRA_OWNER))
        val alerts = scheduler.getPendingJob(ReleaseAlertScheduler.PERIODIC_JOB_ID)!!
        assertEquals(owner, alerts.extras.getString(ReleaseAlertScheduler.EXTRA_OWNER))
        // 360 minutes is six hours between release-alert checks.
        assertEquals(360 * 60_000L, alerts.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, alerts.networkType)
        // Hosted push is only for the hosted account service.
        assertNull(scheduler.getPendingJob(PushRegistrationScheduler.PERIODIC_ID))

        // Clearing the stored session makes the next broadcast find no signed-in account.
        SecureSession(context).clear()
        context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        BackgroundJobs.await { ids.all { scheduler.getPendingJob(it) == null } }
    }

    @Test
    fun accountSyncJobUploadsALibraryEditAndAsksForNoRetry() {
        val owner = support.signIn().user.id
        val url = "https://asurascans.com/comics/night-walker"
        val manga = MangaTitle(stableId(url), "Night Walker", url, "Asura Scans")
        LocalStore(context).use { it.put(owner, LibraryEntry(manga)) }
        AccountSyncScheduler.request(context)
        // Runs the one-off pending sync job rather than the periodic one; false means no retry is
        // asked.
        assertFalse(BackgroundJobs.run(context, AccountSyncJobService::class.java, AccountSyncScheduler.PENDING_ID))
        val row = support.service.accountByEmail("reader@example.com")!!.library.rows[manga.id]!!
        assertEquals("Night Walker", row.payload?.getJSONObject("manga")?.getString("title"))
        // A dirty count of zero shows the local store recorded the edit as uploaded.
        assertEquals(0, LocalStore(context).use { it.dirtyCount(owner) })
    }
}
