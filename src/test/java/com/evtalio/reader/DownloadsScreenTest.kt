package com.evtalio.reader

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import java.time.Duration
import com.evtalio.stubs.Website
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads from MainActivity against the replacement website: save, read offline, download all, pause/resume, delete, repair. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val screen = createEmptyComposeRule()
    private val app = AppTestSupport()
    private lateinit var activity: MainActivity
    /**
     * Reads MainActivity's private "app" field by reflection on each access, so it always follows
     * the activity launched by start.
     */
    private val controller get() = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(activity) as MangaAppController
    /** What the controller shows the screens. */
    private val downloads get() = controller.downloads

    @After fun stop() = app.stop()

    /** A library title on the replacement website, and the app started signed in. */
    private fun start(slug: String, chapters: Int = 2, shape: Website.Shape = Website.Shape.Generic): MangaTitle {
        val owner = app.signIn()
        val title = app.website.addTitle(slug, chapters, shape)
        val manga = MangaTitle(
            stableId(title.url), title.name, title.url, shape.host, "",
            (1..chapters).map { MangaChapter(stableId(title.chapterUrl(it)), "Chapter $it", title.chapterUrl(it), it.toDouble()) },
        )
        LocalStore(app.context).use { it.addSourceTitle(owner, manga, System.currentTimeMillis()) }
        activity = app.launch()
        return manga
    }

    /** Runs the app, handing DownloadService each command it was sent (unless not [serve]d), until [done]. */
    private fun settle(serve: Boolean = true, done: () -> Boolean) {
        // Lazy, so a settle that serves no command builds no service; each call to settle gets its
        // own instance.
        val service = lazy { Robolectric.buildService(DownloadService::class.java).create() }
        // Up to 1500 rounds of 50 ms of looper time plus a 20 ms sleep. When they run out, the
        // error shows the controller's notice and the downloads list.
        repeat(1500) {
            // The intent's hash code is passed as the start id.
            if (serve) shadowOf(app.context as Application).nextStartedService?.let { service.value.withIntent(it).startCommand(0, it.hashCode()) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        error("The app did not settle: ${controller.notice} $downloads")
    }

    /** Library → the title's options (the sheet), then [action] there, then back to Downloads. */
    private fun inLibraryOptions(action: () -> Unit) {
        screen.onNodeWithText("Library").performClick()
        screen.onNodeWithText("⋮").performClick()
        action()
        screen.onNode(hasContentDescription("Close library options")).performClick()
        // Waits for the sheet's "Offline reading" text to disappear, so the Downloads tap is not
        // made while the sheet is still open.
        screen.waitUntilDoesNotExist(hasText("Offline reading"), 5_000)
        screen.onNodeWithText("Downloads").performClick()
    }

    /** Downloads → Queue → the series' controls. */
    private fun openInQueue(manga: MangaTitle) {
        screen.onNodeWithText("Queue").performClick()
        screen.onNodeWithText(manga.title).performClick()
    }

    /** Scrolls the topmost list (the options sheet over the Library grid) to [node]. */
    private fun scrollTo(node: SemanticsMatcher) = screen.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(node)

    /** Library options → Download all available chapters → Start automatic downloads. */
    private fun startDownloadAll(whileThere: () -> Unit) = inLibraryOptions {
        scrollTo(hasText("Download all available chapters"))
        screen.onNodeWithText("Download all available chapters").performClick()
        screen.onNodeWithText("Start automatic downloads").performClick()
        whileThere()
    }

    /** Saves the first chapter from Library options → Show chapters → Save, and opens its manga in Downloads. */
    private fun saveFirstChapter(manga: MangaTitle): DownloadRecord {
        inLibraryOptions {
            scrollTo(hasText("Show chapters"))
            screen.onNodeWithText("Show chapters").performClick()
            scrollTo(hasContentDescription("Download Chapter 1"))
            screen.onNode(hasContentDescription("Download Chapter 1")).performClick()
            // Waits inside the sheet until the chapter is saved, before the sheet is closed.
            settle { downloads.any { it.state == "complete" } }
        }
        screen.onNodeWithText(manga.title).performClick()
        // single() fails if anything besides the one saved chapter is recorded.
        return downloads.single()
    }

    @Test
    fun aSavedChapterIsReadOfflineWithTheNetworkGone() {
        val manga = start("night-harbor")
        val record = saveFirstChapter(manga)
        app.website.stop()

        screen.onNodeWithText("Chapter 1").assertExists()
        screen.onNodeWithText("⋮").performClick()
        screen.onNodeWithText("Read offline").performClick()
        settle { controller.readerOpen }
        // The reader screen is another helper's: the offline read is checked through what the controller shows it.
        assertEquals(record.localPages, controller.readerPages)
        assertTrue(controller.readerPages.all { ChapterImageDecoder.validate(File(it).readBytes()) })
    }

    @Test
    fun downloadAllSavesEveryChapter() {
        val manga = start("long-road", chapters = 3)
        startDownloadAll { settle { downloads.size == 3 && downloads.all { it.state == "complete" } } }

        screen.onNodeWithText(manga.title).performClick()
        screen.onNodeWithText("3 saved · 0 remaining · 0 active").assertExists()
    }

    @Test
    fun aSeriesIsPausedAndResumedFromItsControls() {
        val manga = start("slow-tide", chapters = 3)
        // Commands are not served here, so the batch exists but no chapter has started before the
        // pause.
        startDownloadAll { settle(serve = false) { controller.downloadBatches.isNotEmpty() } }
        val batch = { controller.downloadBatches.single() }

        openInQueue(manga)
        screen.onNodeWithText("Pause series").performClick()
        settle { batch().state == "paused" && !DownloadService.hasLiveWork(controller.accountId) }
        // Since nothing was served before the pause, no chapter can have completed.
        assertTrue(downloads.none { it.state == "complete" })

        screen.onNodeWithText("Resume series").performClick()
        settle { batch().state == "complete" }
        assertEquals(List(3) { "complete" }, downloads.map { it.state })
    }

    @Test
    fun aChapterIsDeletedFromTheDevice() {
        val record = saveFirstChapter(start("paper-moon"))

        screen.onNodeWithText("⋮").performClick()
        screen.onNodeWithText("Delete from device").performClick()
        screen.onNodeWithText("Delete downloaded chapter?").assertExists()
        screen.onNodeWithText("Delete").performClick()
        settle { downloads.isEmpty() }
        assertTrue(record.localPages.none { File(it).exists() })
        screen.onNodeWithText("Chapter 1").assertDoesNotExist()
    }

    @Test
    fun theHealthCheckFindsADamagedPageAndRepairsIt() {
        val record = saveFirstChapter(start("cracked-glass"))
        val page = File(record.localPages[1])
        val good = page.readBytes()
        // Corrupts page index 1, which the screen reports as page 2.
        page.writeBytes(ByteArray(64) { 7 })

        screen.onNodeWithText("Check downloaded chapters").performClick()
        settle { controller.downloadHealth != null }
        screen.onNodeWithText("page 2 missing or damaged", substring = true).assertExists()
        screen.onNodeWithText("Repair affected chapters").performClick()
        settle { page.readBytes().contentEquals(good) && downloads.single().state == "complete" }
    }

    @Test
    fun aSeriesPausedByItsSourceIsFixedThroughTheSource() {
        val manga = start("tide-walker", chapters = 1, shape = Website.Shape.MangaHub)
        val api = "https://api.mghcdn.com/graphql"
        // The MangaHub API is refused with 403, so the batch stops with an error from its source.
        app.website.refuse(api, 403)
        startDownloadAll { settle { controller.downloadBatches.singleOrNull()?.error?.isNotBlank() == true } }

        openInQueue(manga)
        // Access is allowed again before the source is opened, so verification can succeed.
        app.website.allow(api)
        screen.onNodeWithText("Open source to fix access").performClick()
        // A tap before MangaHub's reader has the chapter is answered by a request to wait and tap again.
        val verified = { controller.notice?.startsWith("Chapter verified") == true }
        // Up to 20 verify taps. Each waits for the enabled button, taps it, sleeps briefly, and
        // settles until the controller is no longer busy. Once the notice reports the chapter
        // verified, the remaining rounds are skipped.
        repeat(20) {
            if (verified()) return@repeat
            screen.waitUntilExactlyOneExists(hasText("Verify chapter") and isEnabled(), 20_000)
            screen.onNodeWithText("Verify chapter").performClick()
            Thread.sleep(300)
            settle { !controller.busy }
        }
        // Restricted to the clickable Downloads node, so a non-clickable node with the same text
        // is not matched.
        screen.onNode(hasText("Downloads") and hasClickAction()).performClick()
        openInQueue(manga)
        screen.onNodeWithText("Resume series").performClick()
        // With access restored, the resumed series must finish its single chapter.
        settle { downloads.single().state == "complete" }
    }
}
