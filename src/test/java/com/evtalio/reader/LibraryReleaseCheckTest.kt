/*
 * Runs the on-phone library check as the job system would, against a Website served locally. The
 * first test stores two titles, one with a chapter missing locally and one whose page returns 404.
 * It then requests a check, waits until the job is pending and runs it through BackgroundJobs.
 * After that it inspects the single alert, the intent it opens, the stored chapters and the status
 * counters, then runs again to show nothing is announced twice. The second test cancels
 * ReleaseAlertChecker while it loads metadata and checks that the saved cursor stays empty.
 */
package com.evtalio.reader

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import com.evtalio.stubs.Website
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The on-phone library check, run as Android runs its job, against the replacement website. */
@RunWith(RobolectricTestRunner::class)
class LibraryReleaseCheckTest {
    private val support = AccountTestSupport()
    private val context = support.context
    private val site = Website().open()
    /**
     * A getter, so each read fetches the current list of posted notifications.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun stop() { site.stop(); support.stop() }

    @Test
    fun checkFindsTheNewChapterAndItsAlertOpensTheTitle() {
        val owner = support.signIn().user.id
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val title = site.addTitle("night-walker", chapters = 11)
        val gone = site.addTitle("lost-tower", chapters = 3)
        // The lost-tower page answers 404, which makes it the failed title in the status.
        site.refuse(gone.url, 404)
        fun known(title: Website.Title, chapters: Int): LibraryEntry {
            val list = (1..chapters).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) }
            return LibraryEntry(MangaTitle(stableId(title.url), title.name, title.url, "Asura Scans", "", list), highestKnownChapterNumber = chapters.toDouble())
        }
        // Night Walker is stored with 10 of its 11 chapters, so 11 is new. Lost Tower is stored
        // with all 3.
        LocalStore(context).use { it.put(owner, known(title, 10)); it.put(owner, known(gone, 3)) }
        ReleaseAlertPreferences(context).save(ReleaseAlertSettings(enabled = true, autoRefresh = true))

        ReleaseAlertScheduler.requestCheck(context, owner)
        // The job is run only after the request has put it into the scheduler as pending.
        BackgroundJobs.await { BackgroundJobs.scheduler(context).getPendingJob(ReleaseAlertScheduler.CHECK_NOW_JOB_ID) != null }
        // Here the job run is expected to return false.
        assertFalse(BackgroundJobs.run(context, ReleaseAlertJobService::class.java, ReleaseAlertScheduler.CHECK_NOW_JOB_ID))

        val alert = notifications.single()
        assertEquals("Night Walker", alert.extras.getString("android.title"))
        assertEquals("New chapter 11 is listed at your source.", alert.extras.getString("android.text"))
        // savedIntent is the Intent inside the notification's PendingIntent, which shows what a
        // tap opens.
        val open = shadowOf(alert.contentIntent).savedIntent
        assertEquals("com.evtalio.reader.MainActivity", open.component?.className)
        assertEquals("com.evtalio.reader.SHOW_LIBRARY_RELEASE", open.action)
        assertEquals(owner, open.getStringExtra("evtalio.release.owner"))
        assertEquals(stableId(title.url), open.getStringExtra("evtalio.release.mangaId"))
        assertEquals(11, LocalStore(context).use { it.entry(owner, stableId(title.url)) }!!.manga.chapters.size)

        val status = ReleaseAlertPreferences(context).status(owner)
        // 2 titles checked, 1 alert posted, 1 title failed (the 404) and 0 alerts still waiting.
        assertEquals(listOf(2, 1, 1, 0), listOf(status.checkedTitles, status.postedNotifications, status.failedTitles, status.pendingNotifications))
        assertTrue(ReleaseAlertPreferences(context).statusText(owner).contains("Last checked"))

        // The next run finds nothing new: the chapter is not announced twice.
        assertFalse(BackgroundJobs.run(context, ReleaseAlertJobService::class.java, ReleaseAlertScheduler.CHECK_NOW_JOB_ID))
        assertEquals(1, notifications.size)
        // The posted count is for the latest run only, so it drops back to 0.
        assertEquals(0, ReleaseAlertPreferences(context).status(owner).postedNotifications)
    }

    @Test
    fun aStoppedCheckLeavesTheUncheckedTitlesForTheNextRun() {
        // A fixed owner id, since this check gets its owner from ownerProvider and no sign-in is
        // needed.
        val owner = "reader-1"
        val urls = listOf("amber-gate", "blue-hour").map { "https://asurascans.com/comics/$it" }
        LocalStore(context).use { store -> urls.forEach { store.put(owner, LibraryEntry(MangaTitle(stableId(it), it, it, "Asura Scans"))) } }
        val loading = CompletableDeferred<Unit>()
        runBlocking {
            val check = launch(Dispatchers.IO) {
                // The loader signals that loading has begun and then suspends until the coroutine
                // is cancelled.
                ReleaseAlertChecker(context).run(metadataLoader = { loading.complete(Unit); awaitCancellation() }, ownerProvider = { owner })
            }
            loading.await()
            // Cancels only after the first title's load is under way, then waits for the check to
            // finish.
            check.cancelAndJoin()
        }
        // Because no title completed, the cursor saved for the owner is still empty.
        assertEquals("", ReleaseAlertPreferences(context).cursor(owner))
    }
}
